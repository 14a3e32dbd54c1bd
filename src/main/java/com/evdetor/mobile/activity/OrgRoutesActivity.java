package com.evdetor.mobile.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.track.ExtraKeys;

import com.evdetor.mobile.fragments.troutes.ClubRouteListFragment;

import nl.snp.mobile.R;

import java.util.List;

public class OrgRoutesActivity extends FragmentHostActivity {
    @Override
    protected void initViews() {
        setTitle(R.string.routes);
        Intent intent = getIntent();
        // For VIEW links, the second path segment is the club id. For example, segments ["x", "42"]
        // give id "42", and the join_code query parameter goes in as the invite code.
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            List<String> paths = intent.getData().getPathSegments();
            // With fewer than two segments, the intent extras stay as they were.
            if (paths.size() > 1) {
                intent.putExtra(ExtraKeys.CLUB_ID, paths.get(1));
                intent.putExtra(ExtraKeys.INVITE_CODE, intent.getData().getQueryParameter("join_code"));
            }
        }
    }

    @Override
    protected boolean shouldPassExtras() {
        return true;
    }

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        // Gets the whole extras bundle, including any id and join code added in initViews.
        return ClubRouteListFragment.newInstance(intent.getExtras());
    }

    @Override
    protected boolean requiresAccount() {
        return true;
    }
}
