/*
 * Shows a point of interest in a PoiDetailFragment. launch puts the POI in the intent under
 * EXTRA_DATA, and shouldPassExtras returns true so the host base class can forward those extras to
 * the fragment.
 */
package com.evdetor.mobile.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.resources2.AppUtils;

import app.track.ExtraKeys;

import com.evdetor.mobile.fragments.subs.PoiDetailFragment;
import com.evdetor.mobile.lib.model.tracks.POI;

public class POIActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new PoiDetailFragment();
    }

    @Override
    protected boolean shouldPassExtras() {
        return true;
    }

    @Override
    protected void initViews() {
        setTitle("POI Details");
    }

    /**
     * The POI must fit in an intent extra, since it is stored there under EXTRA_DATA.
     */
    public static void launch(Context context, POI poi) {
        Intent launchIntent = AppUtils.newActivityIntent(POIActivity.class);
        launchIntent.putExtra(ExtraKeys.EXTRA_DATA, poi);
        context.startActivity(launchIntent);
    }
}
