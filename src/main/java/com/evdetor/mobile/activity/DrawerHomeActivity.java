/*
 * Runs the home screen as a side drawer whose rows, built by ExperienceDrawerItems, either start
 * an activity, swap a fragment into the base home screen, or run a callback, with currentItem
 * tracking the row on show. onCreate picks the first row from the TAB_KEY extra, the data URI's
 * fragment, or the saved "lastItem". onResume rebuilds the rows, registers the data sync, may peek
 * the drawer on first launch, opens the offline list if a result asked for it, and checks the
 * active experience for updates. MyDataSync redraws rows when the user refreshes and, once a purge
 * job reports the current experience expired, leaves it and restarts the task. currentItem drives
 * the back button and the action bar title.
 */
package com.evdetor.mobile.activity;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.resources2.AppUtils;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.activity.recording.RouteLoggingActivity;
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment;
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment;
import com.evdetor.mobile.expactivities.SyncActivityActivity;
import com.evdetor.mobile.fragments.UserDetailFragment;
import com.evdetor.mobile.lib.async.RWAuthSync;
import com.evdetor.mobile.lib.jobs.ExperiencePurgeJob;
import com.evdetor.mobile.lib.model.Account;
import com.evdetor.mobile.lib.model.experiences.Experience;
import com.evdetor.mobile.lib.model.experiences.ExperienceResponse;
import com.evdetor.mobile.model.DrawerItem;
import com.evdetor.mobile.model.ExperienceDrawerItems;
import com.evdetor.mobile.model.ExperienceUpdater;
import com.evdetor.mobile.views.DrawerItemsView;
import com.evdetor.mobile.views.RideInProgress;

import app.library.empty.OfflineTroutesFragment;

import logging.Logger2;

import kotlin.Unit;

import nl.snp.mobile.R;

import java.util.ArrayList;

public class DrawerHomeActivity extends BaseHomeActivity implements View.OnClickListener, RideInProgress.ActivityTitleHost, DrawerItemsView.OnItemClickListener {
    public DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ArrayList<DrawerItem> drawerItems;
    private DrawerItem currentItem;
    private MyDataSync dataSync;
    private View logRouteButton;
    ActionBar actionBar;
    private DrawerItemsView itemsView;
    private Handler pendingTitleHandler;
    public static String TAB_KEY = "DrawerHomeActivity.tab";
    public static String TAB_EXTRA_KEY = "DrawerHomeActivity.tab.extra";
    boolean offlineRequested;

    /**
     * Tries the row's intent first, then its fragment class, and only then its click callback.
     * Only the fragment branch changes currentItem, so rows that launch activities leave the
     * current screen and title as they were. A null item does nothing. Caller extras go in first
     * and the row's own extras are added after, so on a shared key the row's value wins.
     */
    private void openItem(DrawerItem item, Bundle extras) {
        if (item != null) {
            if(item.getIntent() != null) {
                startActivity(item.getIntent());
            } else if(item.getTargetClass() != null) {
                currentItem = item;
                logRouteButton.setVisibility(item.isHighlighted() ? View.GONE : View.VISIBLE);
                if (extras == null) extras = new Bundle();
                if (item.getExtras() != null) extras.putAll(item.getExtras());
                swapFragment(item.getTargetClass(), extras, null);
            } else {
                item.getOnClick().invoke(this);
            }
        }
    }

    /**
     * Finds the first row whose fragment class is the same Class object as cls. With no match, or
     * before the rows are loaded, it returns false and the screen stays as it is.
     */
    private boolean openItemOfClass(Class<?> cls, Bundle extras) {
        DrawerItem desiredItem = null;
        if (drawerItems != null) for (DrawerItem item : drawerItems) {
            if (item.getTargetClass() == cls) {
                desiredItem = item;
                break;
            }
        }

        if (desiredItem != null) {
            openItem(desiredItem, extras);
            return true;
        }

        return false;
    }

    /**
     * Callback for checkForUpdates, returning Unit because it is passed as a Kotlin function; a
     * null response is ignored. An outdated experience gets the update dialog, and an expired one
     * also queues the purge job on the auth sync tag.
     */
    private Unit onExperienceChecked(ExperienceResponse resp) {
        if (resp != null) {
            if (resp.getExperience().getOutdated()) {
                showUpdateDialog();
            }

            if (resp.getExpired()) {
                // MyDataSync.onRequestOk reacts when the current experience has expired
                new ExperiencePurgeJob().setTag(RWAuthSync.TAG_AUTH).enqueue();
            }
        }

        return Unit.INSTANCE;
    }

    // The drawer's profile rows show the account, so they are redrawn when it changes.
    private void onAccountChanged() {
        itemsView.refreshProfileRows();
    }

    // Like the More tab's list, the items are rebuilt on every resume, so changes made meanwhile show.
    private void prepareForResume() {
        loadDrawerItems();
    }

    /**
     * Builds a fresh list on each call and hands it to the view, replacing any rows held before.
     */
    private void loadDrawerItems() {
        drawerItems = new ExperienceDrawerItems().createItems(this);
        itemsView.setItems(drawerItems);
    }

    /**
     * Shown only while the activity is started and an experience is current. The fragment tag is
     * the one onPositiveClick matches to open the experience's page.
     */
    private void showUpdateDialog() {
        if (!isNotStarted() && Experience.Companion.getCurrent() != null) {
            SimpleAlertDialogFragment.newFromStrings(getString(R.string.update_available), getString(R.string.update_available_long, Experience.Companion.getCurrent().getName()), getString(android.R.string.yes), getString(R.string.later))
                    .show(getSupportFragmentManager(), "com.evdetor.mobile.activity.RWGPSDashActivity.ExperienceOutdated");
        }
    }

    private class MyDataSync extends RWAuthSync {
        @Override
        public void onUserRefreshed() {
            super.onUserRefreshed();

            onAccountChanged();
            loadDrawerItems();
        }

        /**
         * Logo and exit URI are read before the posted block runs, so they come from the
         * experience that expired and not from whatever is current after deactivate.
         */
        public void onRequestOk(ExperiencePurgeJob job) {
            if (job.getCurrentExpired()) {
                Logger2.d("Current experience has expired");
                Experience current = Experience.Companion.getCurrent();
                String logo = current.getLogo();
                Uri exitUri = current.getExitUri();

                // Leave the experience and restart at home, with the exit screen on top
                RWApp.getApp().postDelayed(0, () -> {
                    Experience.Companion.deactivate();

                    // The home screen goes in first and the exit screen on top, so leaving the
                    // exit screen lands at home. A user without an account gets the sync screen in
                    // exit mode with the logo; otherwise a web view opens the exit URI. finish()
                    // then drops this instance.
                    Intent comeHere = AppUtils.newActivityIntent(BaseHomeActivity.HomeNavigator.getTargetClass());
                    Intent exitIntent;
                    if (!Account.Companion.get().getHasAccount()) {
                        exitIntent = AppUtils.newActivityIntent(SyncActivityActivity.class)
                                .putExtra("EXTRA_EXIT_SCREEN", true)
                                .putExtra("EXTRA_LOGO", logo);
                    } else {
                        exitIntent = AppUtils.newActivityIntent(WebviewActivity.class).setData(exitUri);
                    }

                    TaskStackBuilder.create(DrawerHomeActivity.this)
                            .addNextIntent(comeHere)
                            .addNextIntent(exitIntent)
                            .startActivities();

                    finish();
                });
            }
        }
    }

    /**
     * The preference is cleared first, so the peek runs once. The drawer opens after 1000 ms and
     * closes at 4000 ms, staying open about three seconds.
     */
    private void peekDrawer() {
        AppUtils.writeBooleanPref(this, "com.evdetor.mobile.settings.FIRST_LAUNCH_PEEK", false);

        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }, 1000);

        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }, 4000);
    }

    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onItemClick(DrawerItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        openItem(item, null);
    }

    public boolean openClassItem(Class<?> cls) {
        return openItemOfClass(cls, null);
    }

    @Override
    public void swapFragment(Class<?> fragmentClass, Bundle arguments, String tag) {
        drawerLayout.closeDrawer(GravityCompat.START);

        if (actionBar != null) {
            if(fragmentClass == UserDetailFragment.class) {
                actionBar.setElevation(0.0F);
            } else {
                actionBar.setElevation(16.0F);
            }
        }

        super.swapFragment(fragmentClass, arguments, tag);
    }

    class MyDrawerToggle extends ActionBarDrawerToggle {
        MyDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerClosed(View view) {
            // Set the title on the action bar as soon as the drawer closes
            setTitle(!drawerItems.get(0).equals(currentItem) ? currentItem.getTitle() : getString(R.string.app_name));

            // If any messages are pending, don't bother keeping them around
            if (pendingTitleHandler != null) {
                pendingTitleHandler.removeMessages(0);
                pendingTitleHandler = null;
            }
        }

        @Override
        public void onDrawerOpened(View view) {
            // Set the title on the action bar as soon as the drawer opens
            setTitle(R.string.app_name);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is consumed in onResume, which then opens the offline row. Any other request
        // and result pair goes to the base class.
        if(requestCode == 1 && resultCode == 1) {
            offlineRequested = true; // perform after onResume
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Close the drawer if it's open
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);

        // Already on the first item
        } else if (drawerItems.get(0).equals(currentItem)) {
            super.onBackPressed();

        // Go back to the first item
        } else {
            openItem(drawerItems.get(0), null);
        }
    }

    @Override
    public void onClick(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);

        if(view.getId() == R.id.log_route) {
            RouteLoggingActivity.startRide(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        if (Experience.Companion.active()) {
            setTheme(R.style.Theme_MatWithGps_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash);

        drawerLayout = findViewById(R.id.drawer);
        drawerToggle = new MyDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        logRouteButton = findViewById(R.id.log_route);
        logRouteButton.setOnClickListener(this);

        itemsView = findViewById(R.id.menu_items);
        itemsView.setListener(this);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Rows must be loaded here because the first row, drawerItems.get(0), is opened below. A
        // tab of "offline", for example from a data URI ending "#offline", opens the offline list;
        // any other tab opens the first row but still with the tab extras.
        loadDrawerItems();
        if (savedInstanceState == null) {
            String tab = getIntent().getStringExtra(TAB_KEY);
            if (tab == null && getIntent().getData() != null) { tab = getIntent().getData().getFragment(); }

            if (tab != null) {
                Bundle extras = getIntent().getBundleExtra(TAB_EXTRA_KEY);
                if(tab.equals("offline")) {
                    openItemOfClass(OfflineTroutesFragment.class, extras);

                } else {
                    openItem(drawerItems.get(0), extras);
                }

            } else {
                openItem(drawerItems.get(0), null);
            }

        } else {
            // After recreation the saved row is opened again rather than the first row.
            currentItem = savedInstanceState.getParcelable("lastItem");
            openItem(currentItem, null);
        }

        // Created last; onResume registers it and onPause unregisters it.
        dataSync = new MyDataSync();
    }

    @Override protected void onDestroy() {
        if (dataSync != null) {
            dataSync = null;
        }

        super.onDestroy();
    }

    /**
     * An IllegalArgumentException from the toggle is still treated as a handled click, so the item
     * is not passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if(drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        } catch (IllegalArgumentException e) {
            // Since we're trying to toggle, do nothing
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onPause() {
        super.onPause();
        dataSync.unRegister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override protected void onResume() {
        // Rows are rebuilt before super.onResume, so anything changed while paused shows.
        prepareForResume();
        super.onResume();

        dataSync.register(null);
        // The peek needs the preference still unset (it defaults to true), no ride recording and
        // no active experience.
        if(AppUtils.getBooleanPref(this, "com.evdetor.mobile.settings.FIRST_LAUNCH_PEEK", true) &&
                !RWApp.getApp().isRecording() &&
                !Experience.Companion.active()) {
            peekDrawer();
        }

        if (offlineRequested) {
            offlineRequested = false;
            openClassItem(OfflineTroutesFragment.class);
        }

        if (Experience.Companion.active()) {
            // If the experience is known to be outdated and consumeForeground returns true, the
            // dialog shows at once; otherwise an update check runs and reports to
            // onExperienceChecked.
            if (Experience.Companion.getCurrent().getOutdated() && ExperienceUpdater.Companion.consumeForeground()) {
                showUpdateDialog();
            } else {
                Experience.Companion.getCurrent().checkForUpdates(this::onExperienceChecked);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The row saved here is what onCreate reopens from the same key after recreation.
        outState.putParcelable("lastItem", currentItem);
        outState.putString("experience", Experience.Companion.currentId());
    }

    /**
     * Only the outdated-experience dialog is handled here, opening the current experience's URI;
     * other dialogs go to the base class.
     */
    @Override public void onPositiveClick(final NotifyingDialogFragment d) {
        String tag = d.getTag();
        if(tag.equals("com.evdetor.mobile.activity.RWGPSDashActivity.ExperienceOutdated")) {
            startActivity(AppUtils.newUriViewIntent(Experience.Companion.getCurrent().getUri()));
        } else super.onPositiveClick(d);
    }

    @Override
    public void setRideButtonTitle(int titleId) {
        ((TextView) findViewById(R.id.go_ride)).setText(titleId);
    }
}
