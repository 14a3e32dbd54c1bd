/*
 * Handles links to info pages, taking the page name from the data URI's fragment, then its last
 * path segment, and falling back to "about". The name "share" opens a share chooser and finishes
 * the activity; any other name is only logged. Every call with a URI records an "info_view"
 * analytics event carrying the name, and the home button acts as back.
 */
package com.evdetor.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import app.resources2.AppUtils;

import com.evdetor.mobile.RWApp;

import logging.Logger2;

import nl.snp.mobile.R;

public class InfoActivity extends RWAppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);
        enableHomeUp();

        Uri uri = getIntent().getData();
        // Without a data URI the layout is shown and nothing is logged. For example, a URI ending
        // "/help#share" gives "share", while one ending "/help" gives "help".
        if(uri != null) {
            String fragmentName = uri.getFragment();
            if(fragmentName == null) {
                fragmentName = uri.getLastPathSegment();
            }
            if(fragmentName == null) {
                fragmentName = "about";
            }

            if(fragmentName.equals("share")) {
                Intent share = AppUtils.newActionIntent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");

                // The main app shares its own text
                if(getPackageName().equals("com.evdetor.mobile")) {
                    share.putExtra(android.content.Intent.EXTRA_TITLE, getString(R.string.share_title));
                    share.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_text));
                // Other builds share their store link
                } else {
                    share.putExtra(android.content.Intent.EXTRA_TITLE, getString(R.string.app_name));
                    // Other builds share a store link made from their own package name.
                    share.putExtra(android.content.Intent.EXTRA_TEXT, String.format("https://play.google.com/store/apps/details?id=%s", getPackageName()));
                }

                startActivity(Intent.createChooser(share, getString(R.string.share_this_app)));
                // finish does not stop this method, so the analytics event below is still logged
                // for "share".
                finish();

            } else {
                Logger2.i("Documentation mechanism has been removed");
            }

            Bundle analytics = new Bundle(1);
            analytics.putString("which", fragmentName);

            RWApp.getApp().getAnalytics().logEvent("info_view", analytics);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
