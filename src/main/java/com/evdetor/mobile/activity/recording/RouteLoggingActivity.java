/*
 * Runs the ride-recording screen. It starts and binds a logging service, copies that service's
 * state, locations and navigation data into view models, and turns taps, menu items, dialog
 * buttons, deep links and wear broadcasts into logging commands or route changes. Service
 * callbacks are posted through the handler, so they touch views and view models on the thread that
 * created the activity. The service is bound from onStart once location permission is granted and
 * unbound in onStop, so loggingService is null outside that window and most methods check for it.
 * Dialog results come back by fragment tag through onPositiveClick, onNegativeClick and
 * onNeutralClick.
 */
package com.evdetor.mobile.activity.recording;

import app.main.RWAppHelper;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;

import app.permission.LocationPermissionRequestAction;
import app.permission.MediaPermissionAction;
import app.resources2.AppUtils;
import app.resources2.DateFormats;
import app.tile.LocationProvider2;
import app.database.BluetoothDeviceDao;
import app.database.TrouteDao;
import app.intro.ShowIntroAction;
import app.jobs2.NameValueJob;
import app.location.RideLocationHelper;
import app.maplayers.OtherRidersLayer;
import app.maps.prefs.RouteMapViewModel;
import app.storage.RecordMapContext;
import app.storage.RecordingStateChecks;
import app.track.ExtraKeys;
import app.ui.Padding;

import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.actions.Action;
import com.evdetor.mobile.actions.upsells.ShowUpsellAction;
import com.evdetor.mobile.activity.BaseHomeActivity;
import com.evdetor.mobile.activity.FragmentSwapActivity;
import com.evdetor.mobile.activity.POIActivity;
import com.evdetor.mobile.activity.RWAppCompatActivity;
import com.evdetor.mobile.activity.RoutePlanningActivity;
import com.evdetor.mobile.activity.SettingsActivity;
import com.evdetor.mobile.activity.TripSaveActivity;
import com.evdetor.mobile.core.Constants;
import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.core.model.LatLng;
import com.evdetor.mobile.core.model.TrouteStatus;
import com.evdetor.mobile.dialog_fragment.EditPoiDialogFragment;
import com.evdetor.mobile.dialog_fragment.LiveLogDialogFragment;
import com.evdetor.mobile.dialog_fragment.LocationServicesDialogFragment;
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment;
import com.evdetor.mobile.dialog_fragment.OtherRiderDialogFragment;
import com.evdetor.mobile.dialog_fragment.PhotoSyncDialogFragment;
import com.evdetor.mobile.dialog_fragment.PoiDialogFragment;
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment;
import com.evdetor.mobile.dialog_fragment.SubdialogFragment;
import com.evdetor.mobile.expactivities.ActivityViewPromoActivity;
import com.evdetor.mobile.fragments.elevation.TrackElevationFragment;
import com.evdetor.mobile.fragments.maps.NavRouteMapKt;
import com.evdetor.mobile.fragments.maps.RWMap;
import com.evdetor.mobile.fragments.subs.CuesFragment;
import com.evdetor.mobile.fragments.subs.MovePoiFragment;
import com.evdetor.mobile.lib.jobs.NavJob;
import com.evdetor.mobile.lib.jobs.RideStatsCalculator;
import com.evdetor.mobile.lib.jobs.events.LoggingEvent;
import com.evdetor.mobile.lib.jobs.events.RWNavEngineEvent;
import com.evdetor.mobile.lib.jobs.events.RideEventRequest;
import com.evdetor.mobile.lib.model.Account;
import com.evdetor.mobile.lib.model.BlueDev;
import com.evdetor.mobile.lib.model.OtherRider;
import com.evdetor.mobile.lib.model.experiences.Experience;
import com.evdetor.mobile.lib.model.tracks.POI;
import com.evdetor.mobile.lib.model.troutes.Troute;
import com.evdetor.mobile.lib.model.troutes.TrouteFull;
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId;
import com.evdetor.mobile.lib.nav.NavigationManager;
import com.evdetor.mobile.lib.util.KotlinUtilsKt;
import com.evdetor.mobile.managers.ElevationProfileViewModel;
import com.evdetor.mobile.model.MapControls;
import com.evdetor.mobile.receivers.PowerSaveModeHelper;
import com.evdetor.mobile.service.LocationLoggerListener;
import com.evdetor.mobile.service.LocationLoggerThread;
import com.evdetor.mobile.service.RWLoggingService;
import com.evdetor.mobile.service.StateChange;
import com.evdetor.mobile.util.LifecycleLayoutListener;
import com.evdetor.mobile.view_models.TripLoggingViewModel;
import com.evdetor.mobile.view_models.maps.MapModelTroutes;
import com.evdetor.mobile.views.CueOverlay;
import com.evdetor.mobile.views.LiveLogButton;
import com.evdetor.mobile.views.PlaybackControls;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlinx.coroutines.flow.MutableStateFlow;

import nl.snp.mobile.R;

/**
 * Also serves as the location source for other components through setListener and stopUpdates. It
 * receives the live-log dialog's dismissal and the subdialog callbacks.
 */
public class RouteLoggingActivity extends FragmentSwapActivity implements ServiceConnection, View.OnClickListener, LocationProvider2, View.OnLongClickListener, LiveLogDialogFragment.Listener, SubdialogFragment.SubdialogListener {
    /**
     * Set in onServiceConnected and cleared in unbindLoggingService and onServiceDisconnected.
     * While it is null, commands are dropped and getCurrentTripId falls back to the DAO.
     */
    private RWLoggingService loggingService;
    /**
     * Holds at most one listener, which receives each location the service reports. It is cleared
     * by stopUpdates and in onDestroy.
     */
    private LocationProvider2.LocationListener2 locationListener;
    /**
     * Registered for nav and stats broadcasts in onStart and unregistered in onStop. Results reach
     * the overloaded onRequestOk methods of the NavDataSync class below.
     */
    private NavDataSync navDataSync;
    private ImageButton playPauseButton;
    private View promptLayout;
    LinearLayout bannerLayout;
    private CueOverlay cueOverlay;
    private boolean resumed;
    /**
     * Created in onCreate with the no-argument constructor, so it runs on the creating thread's
     * looper. It carries the posted service callbacks and the tagged pending-navigation messages.
     */
    private Handler handler;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * A command taken from the launching intent before the service is bound. onServiceConnected
     * replays it once and then clears it.
     */
    private Constants.WearControlCommands pendingWearCommand;
    private PlaybackControls playbackView;
    /**
     * Stops addPlaybackView from running on every location. It is set back to false only when no
     * RideLocationHelper instance exists yet, so a later location retries.
     */
    private boolean playbackShown;
    private LifecycleLayoutListener lifecycleLayoutListener;

    private boolean mapLoaded = false;
    /**
     * Added to the map in onMapReady. Its items come from the other-riders observer set up in
     * onCreate.
     */
    private OtherRidersLayer otherRidersLayer = new OtherRidersLayer(null);
    /**
     * On a long press, the first feature that resolves to a rider opens that rider's dialog and
     * consumes the event. Features that are not riders fall through, and the method returns false.
     */
    private RWMap.DefaultMapFeatureListener mapTapListener = new RWMap.DefaultMapFeatureListener() {
        @Override
        public boolean onFeatureLongPress(RWMap _map, LatLng _latLng, Set<RWMap.MapFeature> features) {
            for (RWMap.MapFeature mf : features) {
                OtherRider rider = otherRidersLayer.resolveItem(mf);
                if (rider != null) {
                    new OtherRiderDialogFragment().withRider(rider).show(getSupportFragmentManager(), "OtherRiderDialog");
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Assigned in onCreate and null before then. Every observer and handler below relies on it.
     */
    public TripLoggingViewModel tripViewModel = null;
    public RouteMapViewModel mapViewModel = null;
    
    /**
     * Keeps a second live-log dialog from stacking on an open one. It is reset in
     * onLiveLogDismissed.
     */
    private boolean liveLogDialogShown = false;
    /**
     * The service may call these methods off the main thread, so each one only posts the matching
     * handle method to the handler. The listener is added in onServiceConnected and removed in
     * unbindLoggingService.
     */
    private final LocationLoggerListener loggingServiceListener = new LocationLoggerListener() {
        @Override public void onLoggingChanged(final boolean isLogging) {
            handler.post(() -> handleLoggingChanged(isLogging));
        }
        @Override public void onLoggerThread(LocationLoggerThread thread) {
            handler.post(() -> handleLoggerThread(thread));
        }
        @Override public void onLocation(final Location location) {
            handler.post(() -> handleLocation(location));
        }

        private void handleLoggingChanged(boolean isLogging) {
            // Update the menu
            RouteLoggingActivity.this.supportInvalidateOptionsMenu();
            maybeGetPhotoPermissions(isLogging);
        }
        private void handleLocation(Location location) {
            if (locationListener != null) {
                locationListener.onLocationChanged(location);
            }

            // showAddPoiDialog later reads this value as the POI position.
            tripViewModel.getLocation().setValue(location);
            // The first location attempts to attach the playback controls.
            if (!playbackShown) {
                addPlaybackView();
            }
        }
        private void handleLoggerThread(LocationLoggerThread thread) {
            // Redraws the controls for the current state. If the service has no trip, the trip,
            // stats and tracks are cleared.
            setupUIFromState(tripViewModel.getState().getValue());

            if (getCurrentTripId() == null) {
                clearTrip();
            }

            if (thread == null || thread.rideInfo == null) {
                logging.Logger2.i("onTripLoaded: No thread or rideInfo available");
            } else if (thread.rideInfo.navigationLId != null && !handler.hasMessages(1337)) {
                tripViewModel.getNavigationMode().setValue(true);
            }

            LoggingExtensionsKt.setupTracking(RouteLoggingActivity.this);
        }
    };

    /**
     * Non-null while a media permission request is in flight, which stops maybeGetPhotoPermissions
     * from starting a second one. handleActionResult clears it.
     */
    private MediaPermissionAction photoPermissionsAction = null;

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop. The int
     * extra is read as an ordinal into WearControlCommands, defaulting to 0. Only COMPLETED has an
     * effect, and it closes the screen.
     */
    private BroadcastReceiver wearControlReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            int controlVal = intent.getIntExtra(ExtraKeys.WEAR_COMMAND, 0);
            Constants.WearControlCommands command = Constants.WearControlCommands.values()[controlVal];

            switch (command) {
                case COMPLETED:
                    finish();
                    break;
            }
        }
    };

    /**
     * Built in onCreate. supportInvalidateOptionsMenu checks for null because it can run before
     * that.
     */
    private LoggingTabManager loggingTabManager = null;
    
    /**
     * A null state change is ignored. Otherwise the banner is chosen from the pair of old and new
     * states, not from the new state alone.
     */
    private void showBannerForState(StateChange sc) {
        if (sc != null) {
            BannerState newState = LoggingExtensionsKt.resolveBannerState(this, sc.getOldState(), sc.getNewState());
            LoggingExtensionsKt.setBannerState(this, newState);
        }
    }

    /**
     * Relabels the resume and finish buttons inside the pause prompt and swaps the tab set. It
     * returns Unit so it can be passed to the Kotlin observe helper.
     */
    private Unit onNavigationModeChanged(Boolean isNavigationMode) {
        if (isNavigationMode) {
            setButtonLabel(R.id.v_t_resume, R.string.resume_navigation);
            setButtonLabel(R.id.v_t_end, R.string.finish_navigation);
        } else {
            setButtonLabel(R.id.v_t_resume, R.string.resume_ride);
            setButtonLabel(R.id.v_t_end, R.string.finish_ride);
        }

        loggingTabManager.updateTabs(isNavigationMode);
        return Unit.INSTANCE;
    }
    
    /**
     * Observed from onStart. It copies the map model's fullscreen mode into the trip model, whose
     * observer in onCreate passes it on to the tab manager.
     */
    private Unit updateFullscreenMode(MapControls.FullscreenMode fullscreenMode) {
        tripViewModel.getFullscreenMode().setValue(fullscreenMode);
        return Unit.INSTANCE;
    }

    /**
     * Orphan layers are removed first. Then the riders layer and the long-press listener are
     * attached to the map.
     */
    private Unit onMapReady(RWMap rwMap, MapView mapView, MapboxMap mapboxMap) {
        rwMap.removeOrphanLayers();
        rwMap.addLayer(otherRidersLayer);
        rwMap.addFeatureListener(mapTapListener);
        return Unit.INSTANCE;
    }

    /**
     * Enqueued on the map view model from onStart. The string names the caller for the map's own
     * bookkeeping.
     */
    private Unit setupMap(RWMap rwMap) {
        rwMap.onMapReady("RouteLoggingActivity.onStart", (mapView, mapboxMap) -> {
            return onMapReady(rwMap, mapView, mapboxMap);
        });

        return Unit.INSTANCE;
    }

    /**
     * Acts only while the service is logging and the photo-sync preference is on. For example,
     * with sync on, permissions missing and no request in flight, it starts a
     * MediaPermissionAction with a PhotoSyncDialogFragment. The outcome arrives in
     * handleActionResult.
     */
    private void maybeGetPhotoPermissions(boolean serviceIsLogging) {
        logging.Logger2.d("maybeGetPhotoPermissions: %b", serviceIsLogging);

        if (serviceIsLogging) {
            boolean syncPhotos = AppUtils.getBooleanPref(getString(R.string.pref_live_logging_sync_photos_key), getResources().getBoolean(R.bool.pref_live_logging_sync_photos_default));
            boolean havePermission = MediaPermissionAction.Companion.isAllGranted();

            logging.Logger2.d("maybeGetPhotoPermissions: sync: %b perms: %b", syncPhotos, havePermission);

            if (syncPhotos) {
                if (havePermission) {
                    startPhotoSync();
                } else if (photoPermissionsAction == null) {
                    PhotoSyncDialogFragment fragment = new PhotoSyncDialogFragment();

                    photoPermissionsAction = new MediaPermissionAction(getActionHost(), fragment);
                    photoPermissionsAction.start();
                }
            }
        }
    }

    /**
     * The route extra is removed after reading, so a later pass over the same intent does not
     * schedule the route again. onNewIntent passes true, which stops the current navigation before
     * the new route is scheduled.
     */
    private void handleTrouteIntent(boolean switchToNavigationMode) {
        Intent intent = getIntent();
        if (!intent.hasExtra(ExtraKeys.EXTRA_TROUTE_ID))
            return;

        TrouteLocalId trouteId = getIntent().getParcelableExtra(ExtraKeys.EXTRA_TROUTE_ID);
        intent.removeExtra(ExtraKeys.EXTRA_TROUTE_ID);

        if (trouteId != null) {
            if (switchToNavigationMode) {
                stopNavigation();
            }

            scheduleNavigation(trouteId);
        } else {
            // The extra was present but held no TrouteLocalId, so nothing is scheduled.
            logging.Logger2.i("onCreate: intent %s has invalid TrouteLocalId", ExtraKeys.EXTRA_TROUTE_ID);
        }

    }

    /**
     * Needs both a POI and a current trip id. The fragment is added over the bottom_attach
     * container rather than shown as a dialog.
     */
    private void showMovePoiDialog(POI poi) {
        TrouteLocalId latestTrouteId = getCurrentTripId();
        if (poi != null && latestTrouteId != null) {
            MovePoiFragment fragment = MovePoiFragment.newInstance(poi, latestTrouteId);

            getSupportFragmentManager().beginTransaction().add(R.id.bottom_attach, fragment, "RouteLoggingActivity.MovePOI").commit();
        }
    }

    /**
     * checkLiveLogPermission already shows the upsell or the offline dialog when it fails, so this
     * method just returns.
     */
    private void showLiveLogDialog() {
        if (!checkLiveLogPermission()) {
            return;
        }

        if (!liveLogDialogShown) {
            LiveLogDialogFragment dialog = new LiveLogDialogFragment();
            dialog.setListener(this);
            liveLogDialogShown = true;
            dialog.show(getSupportFragmentManager(), "RouteLoggingActivity.LiveLogDialog");
        }
    }
    
    /**
     * Needs both the ride stats route and a current trip id; otherwise nothing happens.
     */
    private void removePoi(POI selectedPoi) {
        TrouteLocalId lId = getCurrentTripId();
        TrouteFull troute = (tripViewModel.getRideStats() != null) ? tripViewModel.getRideStats().troute : null;
        if (troute != null && lId != null) {
            troute.removePoi(selectedPoi, lId);
            NavRouteMapKt.enableLiveTrackLayer(mapViewModel, this);
        }
    }

    /**
     * Queued messages tagged 1337 are removed first, so only the newest route stays pending. The
     * runnable becomes the message callback, and the handler runs it after 25 ms. The what value
     * lets handleLoggerThread check whether a switch is pending.
     */
    private void scheduleNavigation(TrouteLocalId trouteId) {
        handler.removeMessages(1337);
        // 25ms in the future, start pending navigation
        Message m = Message.obtain(handler, new PendingNavigationRunnable(trouteId));
        m.what = 1337;
        handler.sendMessageDelayed(m, 25);
    }

    /**
     * The live-logging status pref is reset to 0, so startLiveLoggingIfEnabled starts again on a
     * later ride only when the "always" pref is set. With no trip id, the method only finishes the
     * screen.
     */
    private void saveRide() {
        AppUtils.writeIntPref(this, "com.evdetor.mobile.settings.LIVE_LOGGING_STATUS", 0);

        TrouteLocalId tripId = getCurrentTripId();
        if (tripId != null) {
            // When an experience is active, the trip is marked Complete here. With activities
            // shown and the is_wl flag set, the trip also gets the current date-time as its
            // description.
            boolean expActive = Experience.Companion.active();
            final boolean isWL = getResources().getBoolean(R.bool.is_wl);
            if (expActive) {
                if (getResources().getBoolean(R.bool.exp_show_activities) && isWL) {
                    String description = DateFormats.mediumDateTimeFormat.format(new Date());

                    TrouteDao.updateRoute(tripId, description, null, null, null, TrouteStatus.Complete);
                } else {
                    TrouteDao.setStatus(tripId, TrouteStatus.Complete);
                }
            }

            if (loggingService != null) {
                // Sent straight to the service rather than through sendLoggingCommand, so nothing
                // is logged when the service is unbound.
                loggingService.setStateByOrdinal(LocationLoggerThread.LoggingStateCommand.Shutdown.ordinal());
            }

            // When an experience is active and there is no account, the user goes home, plus the
            // activity promo if it has not been seen. In every other case the trip opens in
            // TripSaveActivity.
            if (expActive && !Account.get().getHasAccount()) {
                BaseHomeActivity.HomeNavigator.start(this);

                if (getResources().getBoolean(R.bool.exp_show_activities)
                        && !AppUtils.getBooleanPref("com.evdetor.mobile.settings.SETTINGS_SEEN_ACTIVITY_PROMO", false))
                    startActivity(AppUtils.newActivityIntent(ActivityViewPromoActivity.class));
            } else {
                TripSaveActivity.start(this, tripId);
            }
        }
        finish();
    }

    /**
     * Commands are passed as enum ordinals. While unbound, the command is logged and dropped.
     */
    private void sendLoggingCommand(LocationLoggerThread.LoggingStateCommand command) {
        if (loggingService != null) {
            loggingService.setStateByOrdinal(command.ordinal());
        } else {
            logging.Logger2.i("sendCommand: log service not running");
        }
    }

    /**
     * Streaming starts for status 1, or for status 0 when the "always" pref is on. Other statuses
     * do nothing. For example, status 0 with "always" on but without the LiveLog permission turns
     * the "always" pref off quietly. Status 1 without permission shows the upsell through
     * checkLiveLogPermission.
     */
    private void startLiveLoggingIfEnabled(RWLoggingService service) {
        boolean alwaysShow = AppUtils.getBooleanPref(getString(R.string.pref_enable_live_logging_always_key), false);
        int loggingStatus = AppUtils.readIntPrefApp("com.evdetor.mobile.settings.LIVE_LOGGING_STATUS", 0);

        if (loggingStatus == 1 ||
                loggingStatus == 0 && alwaysShow) {
            if (Account.get().hasPermission(Account.Permission.LiveLog)) {
                if (!RWAppHelper.getInstance().isOffline()) {
                    // The menu is refreshed after streaming is switched on, and photo sync is
                    // offered as if logging had just started.
                    service.setLiveStreaming(true);
                    supportInvalidateOptionsMenu();
                    maybeGetPhotoPermissions(true);
                } else {
                    showLiveLogOfflineDialog();
                }
            } else {
                if (alwaysShow) {
                    AppUtils.writeBooleanPrefApp(getString(R.string.pref_enable_live_logging_always_key), false);
                } else {
                    checkLiveLogPermission();
                }
            }
        }
    }

    /**
     * A null state is treated as IDLE.
     */
    private void setupUIFromState(RecordMapContext.RecordMapState originalState) {
        RecordMapContext.RecordMapState s = originalState;
        if (s == null) {
            s = RecordingStateChecks.IDLE;
        }
        logging.Logger2.d("setupUIFromState: %s (orig: %s)", s, originalState);
        // If the activity isn't old enough to fool around with dialogs, bail early
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            logging.Logger2.d("setupUIFromState: bailing because we're not Created");
            return;
        }

        // if we're transitioning out of a pause state, make sure the resume dialog is dismissed.
        if (s != RecordingStateChecks.PAUSED) {
            DialogFragment d = (SimpleAlertDialogFragment) getSupportFragmentManager().findFragmentByTag("RouteLoggingActivity.ResumeRideDialog");
            if (d != null) {
                d.dismiss();
            }
        }

        // The views are assigned in onCreate. Until then only the dialog handling above applies.
        if (playPauseButton == null) {
            return;
        }

        int pausePromptVisibility = ((s == RecordingStateChecks.PAUSED) ? View.VISIBLE : View.GONE);
        MapControls.FullscreenMode fullscreenMode = mapViewModel.getFullscreenMode().getValue();

        // Paused shows the prompt and hides the play/pause button. Any other state shows the
        // button unless the map is Expanded. For example, RECORDING with Expanded hides both the
        // prompt and the button.
        int showPlayPause = ( (s == RecordingStateChecks.PAUSED) || (fullscreenMode == MapControls.FullscreenMode.Expanded) ) ? View.GONE : View.VISIBLE;

        promptLayout.setVisibility(pausePromptVisibility);
        playPauseButton.setVisibility(showPlayPause);

        if (s == RecordingStateChecks.PAUSED) {
            playPauseButton.setImageResource(R.drawable.vec_rec);
        }
        else {
            playPauseButton.setImageResource(R.drawable.vec_pause);
        }
    }

    /**
     * The positive button, handled under the LiveLogOffline tag, turns the offline pref off and
     * reopens the live-log dialog.
     */
    private void showLiveLogOfflineDialog() {
        SimpleAlertDialogFragment d = SimpleAlertDialogFragment.newFromResources(R.string.feature_unavailable, R.string.livelog_offline, R.string.go_online, android.R.string.ok);
        d.show(getSupportFragmentManager(), "RouteLoggingActivity.LiveLogOffline");
    }

    /**
     * Without the AddPOI permission, the upsell is shown instead. With no location received yet,
     * nothing happens.
     */
    private void showAddPoiDialog() {
        if (Account.get().hasPermission(Account.Permission.AddPOI)) {
            Location location = tripViewModel.getLocation().getValue();

            if (location != null) {
                // The new POI is placed at the last reported position and marked editable. Saving
                // goes through the EditPOI branch of onPositiveClick.
                POI poi = new POI();
                poi.setLat(location.getLatitude());
                poi.setLng(location.getLongitude());
                poi.setEditable(true);

                EditPoiDialogFragment fragment = EditPoiDialogFragment.Companion.newInstance(poi);
                fragment.show(getSupportFragmentManager(), "RouteLoggingActivity.EditPOI");
            }
        } else {
            new ShowUpsellAction(getActionHost(), "more").start();
        }
    }

    /**
     * Routes flagged KeepMap, or any route while an experience is active, force the map type. The
     * route is then sent to the service and recorded as the current trip's remote route.
     */
    private void switchNavigationRoute(TrouteLocalId trouteId) {
        int flags = TrouteDao.getFlagsById(trouteId);
        if (Troute.Flag.KeepMap.isSetIn(flags) || Experience.Companion.active()) {
            mapViewModel.setMapType(RWMap.MapType.Rwgps);
        }

        forwardNavigationRequest(trouteId);

        TrouteLocalId tId = getCurrentTripId();
        if (tId != null) {
            TrouteDao.setRemoteRouteId(tId, trouteId);
        }
    }

    /**
     * Returns true only with the LiveLog permission and RWAppHelper.getInstance().isOffline() false. Otherwise it shows
     * the upsell or the offline dialog and returns false.
     */
    private boolean checkLiveLogPermission() {
        if (!Account.get().hasPermission(Account.Permission.LiveLog)) {
            new ShowUpsellAction(getActionHost(), "live_logging").start();
        } else if (RWAppHelper.getInstance().isOffline()) {
            showLiveLogOfflineDialog();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Uses the service singleton rather than the bound field, so it works whenever a service
     * instance exists.
     */
    private void startPhotoSync() {
        RWLoggingService svc = RWLoggingService.getInstance();
        if (svc != null) {
            svc.schedulePhotoScan();
        }
    }

    /**
     * A start is held back while the stock intro runs. onRecordingPausedChanged retries when the
     * intro flag turns false.
     */
    private void checkLocationPermissionAndStartLogging() {
        boolean suppressStart = (boolean) tripViewModel.getStockIntroRunning().getValue();
        if (suppressStart) {
            logging.Logger2.d("checkOrGetLocationPermissionAndStartLogging: suppressing start because stock intro is running");
            return;
        }

        if (LocationPermissionRequestAction.Companion.isAllGranted()) {
            // Binding is posted, not called directly, so it runs on a later turn of the main loop.
            // The intro may be shown right after.
            handler.post(this::bindLoggingService);

            LoggingIntroExtensionsKt.maybeShowIntro(this);
        } else if (getActionHost().getActions().stream().noneMatch(RouteLoggingActivity::isGpsPermissionAction)) {
            (new LocationPermissionRequestAction(getActionHost(), R.string.gps_permission, true)).start();
        }
    }

    /**
     * Runs on every resume and on every power-save flow emission. The positive button opens the
     * battery-saver settings.
     */
    private void checkPowerSaveMode() {
        if (PowerSaveModeHelper.Companion.isPowerSaveMode()) {
            SimpleAlertDialogFragment d = SimpleAlertDialogFragment.newFromResources(R.string.power_saving, R.string.power_saving_long, android.R.string.yes, android.R.string.no);
            d.show(getSupportFragmentManager(), "RouteLoggingActivity.PowerSaving");
        }
    }

    /**
     * Wipes the trip, stats and drawn tracks, hides the pause prompt and resets the cues. It
     * depends on promptLayout and cueOverlay being set in onCreate.
     */
    private void clearTrip() {
        tripViewModel.setTrip(null);
        tripViewModel.setRideStats(null);
        mapViewModel.resetTracks();

        supportInvalidateOptionsMenu();
        promptLayout.setVisibility(View.GONE);
        cueOverlay.reset();
    }

    /**
     * The route link is removed from the current trip, a null trip id goes to the service, and
     * navigation mode turns false. That last change relabels the buttons through
     * onNavigationModeChanged.
     */
    private void stopNavigation() {
        TrouteLocalId tId = getCurrentTripId();
        if (tId != null) {
            TrouteDao.setRemoteRouteId(tId, null);
        } else {
            logging.Logger2.i("stopNavigation: unable to determine current trip id");
        }

        forwardNavigationRequest(null);
        tripViewModel.getNavigationMode().setValue(false);

        supportInvalidateOptionsMenu();
        cueOverlay.reset();
        mapViewModel.resetTracks();
    }

    /**
     * The launching intent's start state is passed to the service, with PAUSED as the default. The
     * extra is then removed, so binds from later onStart calls start as PAUSED.
     */
    private void bindLoggingService() {
        Intent intent = AppUtils.newActivityIntent(RWLoggingService.class);
        intent.putExtra(ExtraKeys.EXTRA_STATE, getIntent().getIntExtra(ExtraKeys.EXTRA_START_STATE, RecordingStateChecks.PAUSED.getCode()));
        getIntent().removeExtra(ExtraKeys.EXTRA_START_STATE);

        // startService can throw IllegalStateException, and the exception is swallowed.
        // bindService with BIND_AUTO_CREATE still creates the service.
        try {
            this.startService(intent);
        } catch (IllegalStateException e) { /* ignore */ }

        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Controls appear only when a playback id pref is stored. With no id, playbackShown stays true
     * and later locations do not try again.
     */
    private void addPlaybackView() {
        playbackShown = true;

        final String id = AppUtils.readStringPref(this, "com.evdetor.mobile.settings.PLAYBACK_ID", null);

        if (id != null) {
            RelativeLayout infoAndButtons = (RelativeLayout) this.findViewById(R.id.info_and_buttons);

            if (RideLocationHelper.Companion.getInstance() == null) {
                playbackShown = false;
                return;
            }

            playbackView = new PlaybackControls(this);
            // The controls span the width at the top of info_and_buttons, with left, top and right
            // margins equal to the standard vertical padding. Elevation 10 keeps them above the
            // buttons.
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            int px = getResources().getDimensionPixelOffset(R.dimen.standard_vert_padding);
            rllp.leftMargin = rllp.topMargin = px;
            rllp.rightMargin = px;

            playbackView.setLayoutParams(rllp);
            infoAndButtons.addView(playbackView);
            playbackView.bringToFront();

            ViewCompat.setElevation(playbackView, 10);
        }
    }

    /**
     * The listener is removed before unbinding, so the service stops calling into this activity.
     * The field is then nulled for the checks elsewhere.
     */
    private void unbindLoggingService() {
        if (loggingService != null) {
            loggingService.removeListener(loggingServiceListener);
            unbindService(this);
            loggingService = null;
        }
    }

    private void showEditPoiDialog(POI selectedPoi) {
        EditPoiDialogFragment fragment = EditPoiDialogFragment.Companion.newInstance(selectedPoi);
        fragment.show(getSupportFragmentManager(), "RouteLoggingActivity.EditPOI");
    }

    /**
     * stopNavigation passes null here. A real id comes from switchNavigationRoute.
     */
    private void forwardNavigationRequest(TrouteLocalId trouteId) {
        logging.Logger2.d("forwardNavigationRequest: lId: %s", trouteId);

        if (loggingService != null) {
            loggingService.setTripId(trouteId);
        } else {
            logging.Logger2.i("forwardNavigationRequest: log service not running");
        }
    }

    /**
     * Returns the bound service's trip, or the latest stored trip when unbound. Either can be
     * null.
     */
    private TrouteLocalId getCurrentTripId() {
        return (loggingService != null) ? loggingService.getTripId() : TrouteDao.getLatestTripId();
    }

    /**
     * True only when the state is PAUSED. Callers use it to decide whether a tap sends Resume.
     */
    private boolean isRecording() {
        return tripViewModel.getState().getValue() == RecordingStateChecks.PAUSED;
    }

    /**
     * With autoStart, the intent carries the RECORDING code. Without it, bindLoggingService falls
     * back to PAUSED. CLEAR_TOP removes activities above an existing instance of this screen.
     */
    public static Intent createIntent(boolean autoStart) {
        Intent i = AppUtils.newActivityIntent(RouteLoggingActivity.class);
        if (autoStart) {
            i.putExtra(ExtraKeys.EXTRA_START_STATE, RecordingStateChecks.RECORDING.getCode());
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    public static Intent createDefaultIntent() {
        return createIntent(true);
    }

    /**
     * Auto-starts and carries the route id, which handleTrouteIntent reads.
     */
    public static Intent createTrouteIntent(TrouteLocalId trouteId) {
        final Intent intent = RouteLoggingActivity.createDefaultIntent();
        intent.putExtra(ExtraKeys.EXTRA_TROUTE_ID, trouteId);
        return intent;
    }

    public static void startRide(Activity activity) {
        activity.startActivity(createDefaultIntent());
    }

    public static void startRideWithoutAutoStart(Activity activity) {
        activity.startActivity(createIntent(false));
    }

    public static void startNavigation(Activity activity, TrouteLocalId trouteId) {
        activity.startActivity(createTrouteIntent(trouteId));
    }
    
    @Override
    public void setListener(LocationProvider2.LocationListener2 newListener) {
        locationListener = newListener;
    }

    @Override
    public void stopUpdates() {
        locationListener = null;
    }

    /**
     * Also refreshes the menu of the tools tab fragment, when the tab manager and that fragment
     * exist.
     */
    @Override
    public void supportInvalidateOptionsMenu() {
        super.supportInvalidateOptionsMenu();
        LoggingTabManager tabManager = this.loggingTabManager;
        if (tabManager != null) {
            LoggingToolsFragment fragment = tabManager.getToolsFragment();
            if (fragment != null) {
                fragment.updateMenu();
            }
        }
    }

    /**
     * The map's top padding follows the status bar height. A 72 px bar, for example, gives
     * Padding(0, 72, 0, 0). The layout listener made in onCreate calls this method.
     */
    private Unit updateStatusBarInset(View statusBar) {
        mapViewModel.getMapPadding().setValue(new Padding(0, statusBar.getHeight(), 0, 0));
        return Unit.INSTANCE;
    }

    private Unit handleActionResult(Action.HandleResult result) {
        Action action = result.getAction();

        // A failed location permission request closes the screen. Any other result runs the
        // permission check again, which binds the service once the permission is granted.
        if (action instanceof LocationPermissionRequestAction) {
            if (result instanceof Action.HandleResult.ErrorResult) {
                finish();
            } else {
                checkLocationPermissionAndStartLogging();
            }
        } else if (action instanceof MediaPermissionAction) {
            logging.Logger2.d("actionResult: PhotosPermissionRequestAction(%s)", result.getClass().getSimpleName());

            // Only ActiveJobs starts photo sync. Any other result turns the photo-sync pref off,
            // so the request is not made on every ride.
            photoPermissionsAction = null;
            if (result instanceof Action.HandleResult.ActiveJobs) {
                startPhotoSync();
            } else {
                AppUtils.writeBooleanPrefApp(getString(R.string.pref_live_logging_sync_photos_key), false);
            }
        }

        return Unit.INSTANCE;
    }

    private static boolean isGpsPermissionAction(Action action) {
        return action instanceof LocationPermissionRequestAction;
    }

    /**
     * Observes the stock-intro flag. When it becomes false, the start that was held back during
     * the intro is retried.
     */
    private Unit onRecordingPausedChanged(Boolean paused) {
        if (!paused) {
            checkLocationPermissionAndStartLogging();
        }
        return Unit.INSTANCE;
    }

    /**
     * Driven by the keep-screen-on pref flow. It lets the window show over the lock screen.
     */
    private static Unit applyHandlebarFlag(Window window, Boolean enabled) {
        logging.Logger2.d("handlebarMode changed to %b", enabled);
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        return Unit.INSTANCE;
    }

    private static Unit applyKeepScreenOn(Window window, Boolean enabled) {
        logging.Logger2.d("keepScreenOn changed to %b", enabled);
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        return Unit.INSTANCE;
    }

    /**
     * The mode's flag is used directly as the requested screen orientation.
     */
    private Unit applyOrientationLock(TripLoggingViewModel.OrientationLockMode mode) {
        logging.Logger2.d("orientationLockMode changed to %s", mode.name());
        setRequestedOrientation(mode.getFlag());

        return Unit.INSTANCE;
    }

    private Unit showOfflineMapsToast(Unit unit) {
        Toast.makeText(this, R.string.using_offline_maps, Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }

    private static Unit setVisibilityFromFlag(TextView view, Boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return Unit.INSTANCE;
    }

    /**
     * The binder is cast to the service's local binder, so the service runs in the same process.
     * Its state live data feeds the trip model's logger state, which drives the banner.
     */
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
        logging.Logger2.d("onServiceConnected");
        RWLoggingService.LocalBinder binder = (RWLoggingService.LocalBinder) service;
        RWLoggingService loggingService = binder.getService();

        try {
            RouteLoggingActivity.this.loggingService = loggingService;

            loggingService.getStateLiveData().observe(this, t -> tripViewModel.getLoggerState().setValue(t));

            startLiveLoggingIfEnabled(loggingService);

            loggingService.addListener(loggingServiceListener);
        } catch (Exception e) {
            logging.Logger2.e(e, "onServiceConnected: exception");
        }

        // Only PAUSE is acted on. The pending command is cleared either way, so it runs at most
        // once per capture.
        if (pendingWearCommand != null) {
            switch (pendingWearCommand) {
                case PAUSE:
                    logging.Logger2.d("Sending pause on bind");
                    sendLoggingCommand(LocationLoggerThread.LoggingStateCommand.Pause);
                    break;
            }
            pendingWearCommand = null;
        }
    }

    /**
     * Only the field is cleared. The checks elsewhere then treat the service as unbound.
     */
    @Override public void onServiceDisconnected(ComponentName className) {
        loggingService = null;
    }

    /** Handlers */
    @Override
    public void onClick(View view) {
        // All buttons are ignored until the service is bound.
        if (loggingService == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.playpause:
                // When paused, a tap resumes. When not paused, it shows instructions instead,
                // because pausing takes a long press (see onLongClick).
                if (isRecording()) {
                    sendLoggingCommand(LocationLoggerThread.LoggingStateCommand.Resume);
                    RWApp.getApp().getAnalytics().logEvent("start_record", null);
                    supportInvalidateOptionsMenu();
                } else {
                    tripViewModel.showPauseInstructions();
                }
                break;

            case R.id.v_end:
                saveRide();
                RWApp.getApp().getAnalytics().logEvent("save_ride", null);
                break;

            // Resume acts only from the paused state.
            case R.id.v_resume:
                if (isRecording()) {
                    sendLoggingCommand(LocationLoggerThread.LoggingStateCommand.Resume);
                    RWApp.getApp().getAnalytics().logEvent("resume_record", null);
                    supportInvalidateOptionsMenu();
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false when unbound or already paused lets the press fall through as a normal
        // click.
        if (loggingService == null || isRecording()) {
            return false;
        }

        sendLoggingCommand(LocationLoggerThread.LoggingStateCommand.Pause);
        RWApp.getApp().getAnalytics().logEvent("pause_record", null);
        tripViewModel.hidePauseInstructions();
        supportInvalidateOptionsMenu();

        return true;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Later getIntent calls, including in handleTrouteIntent, read the new intent.
        setIntent(intent);

        handleTrouteIntent(true);
        loggingTabManager.selectTab(LoggingTabManager.LoggingTab.METRICS);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view models come first because the layout setup below reads them. Fullscreen starts
        // Collapsed each time the activity is created.
        final ViewModelProvider vmp = new ViewModelProvider(this);
        tripViewModel = vmp.get(TripLoggingViewModel.class);
        mapViewModel = vmp.get(RouteMapViewModel.class);
        mapViewModel.getFullscreenMode().setValue(MapControls.FullscreenMode.Collapsed);

        TrackElevationFragment.ElevationViewModel tracksViewModel = vmp.get(TrackElevationFragment.ElevationViewModel.class);
        tracksViewModel.setEnabled(true);
        handler = new Handler();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        navDataSync = new NavDataSync();

        setContentView(R.layout.activity_log_route);

        View globalLayout = findViewById(android.R.id.content).getRootView();
        boolean navMode = tripViewModel.getNavigationMode().getValue();
        // The tab manager is built with the navigation mode current at creation. Later changes
        // reach it through onNavigationModeChanged.
        loggingTabManager = new LoggingTabManager(this, globalLayout, navMode);

        cueOverlay = findViewById(R.id.v_current_cue);
        cueOverlay.setNextCueView(findViewById(R.id.v_next_cue));
        this.getLifecycle().addObserver(cueOverlay);

        /* livelog button */
        final LiveLogButton livelogButton = findViewById(R.id.v_livelog_button);
        livelogButton.setCanShow(true);
        livelogButton.setOnClickListener(view -> onLiveLogButtonClick(view));
        this.getLifecycle().addObserver(livelogButton);

        playPauseButton = findViewById(R.id.playpause);
        playPauseButton.setOnClickListener(this);
        playPauseButton.setOnLongClickListener(this);
        ViewCompat.setElevation(playPauseButton, 8);

        // Elevation 9 puts this view above the prompt and play/pause button, which are at 8.
        ViewCompat.setElevation(findViewById(R.id.v_full), 9 /* should sit just over the red prompt */);

        promptLayout = findViewById(R.id.prompt_layout);
        ViewCompat.setElevation(promptLayout, 8);

        bannerLayout = findViewById(R.id.v_banner);
        ViewCompat.setElevation(bannerLayout, 4);

        findViewById(R.id.v_resume).setOnClickListener(this);
        findViewById(R.id.v_end).setOnClickListener(this);

        ViewCompat.setElevation(findViewById(R.id.v_large), 10);
        ViewCompat.setElevation(findViewById(R.id.bottom_attach), 10);

        View statusBar = findViewById(R.id.v_status_bar);
        // Re-runs updateStatusBarInset when the status bar is laid out, tied to this activity's
        // lifecycle.
        lifecycleLayoutListener = new LifecycleLayoutListener(this, statusBar, () -> updateStatusBarInset(statusBar));
        mapViewModel.getRecordingMode().setValue(true);

        ElevationProfileViewModel profileData = LoggingExtensionsKt.getElevationViewModel(this).getValue();
        profileData.getShowAxes().setValue(false);

        CuesFragment.CuesViewModel cuesViewModel = new ViewModelProvider(this).get(CuesFragment.CuesViewModel.class);
        // Each change to the navigation track updates the elevation profile's selected route and
        // the cue list.
        KotlinUtilsKt.asLiveData(mapViewModel.getTroutes().getTrackFlows().flowFor(MapModelTroutes.TrackType.Nav))
            .observe(this, trackState -> bindCues(profileData, cuesViewModel, trackState));

        LoggingExtensionsKt.handleFinishRequest(this);

        // On recreation, the tab is restored and the route intent is not handled again. A fresh
        // start opens the metrics tab and reads any route extra.
        if (savedInstanceState != null) {
            loggingTabManager.restoreState(savedInstanceState);
        } else {
            // only auto-switch to metrics mode when we're starting from scratch
            loggingTabManager.selectTab(LoggingTabManager.LoggingTab.METRICS);
            handleTrouteIntent(false);
        }

        // The fullscreen mode copied from the map model reaches the tab manager through this
        // observer.
        final Observer<MapControls.FullscreenMode> fsObserver = fsMode -> loggingTabManager.setFullscreenMode(fsMode);

        tripViewModel.getFullscreenMode().observe(this, fsObserver);
        tripViewModel.getNavigationPausedLive().observe(this, b -> cueOverlay.setLastPaused(b));
        tripViewModel.getNavDataLive().observe(this, ld -> cueOverlay.setLastData(ld));
        tripViewModel.getOtherRidersLive().observe(this, r -> otherRidersLayer.setItems(r));

        // These observers are tied to this activity's lifecycle. The state observer keeps the
        // play/pause controls and pause prompt in step with the recording state.
        KotlinUtilsKt.asLiveData(tripViewModel.getLoggerState()).observe(this, sc -> showBannerForState(sc));
        KotlinUtilsKt.asLiveData(tripViewModel.getState()).observe(this, s -> setupUIFromState(s));
        KotlinUtilsKt.asLiveData(PowerSaveModeHelper.Companion.getFlow()).observe(this, r -> checkPowerSaveMode());
        KotlinUtilsKt.observe(tripViewModel.getNavigationMode(), this, b -> onNavigationModeChanged(b));
        KotlinUtilsKt.observe(getActionHost().getActionEvents(), this, a -> handleActionResult(a));
        KotlinUtilsKt.observe(tripViewModel.getStockIntroRunning(), this, b -> onRecordingPausedChanged(b));

        Window window = getWindow();
        // The handlebar flag follows the keep-screen-on pref flow. The plain keep-screen-on flag
        // follows its own flow.
        KotlinUtilsKt.observe(tripViewModel.getKeepScreenOnPrefFlow(), this, b -> applyHandlebarFlag(window, b));
        KotlinUtilsKt.observe(tripViewModel.getKeepScreenOnFlow(), this, b -> applyKeepScreenOn(window, b));
        KotlinUtilsKt.observe(tripViewModel.getOrientationLockModeFlow(), this, lm -> applyOrientationLock(lm));
        KotlinUtilsKt.observeChannel(mapViewModel.getOfflineMapsEvents(), this, r -> showOfflineMapsToast(r));

        TextView pauseInstructions = findViewById(R.id.pause_instructions);
        pauseInstructions.setOnClickListener(v -> onPauseInstructionsClick(v));
        KotlinUtilsKt.observe(tripViewModel.getPauseInstructionsFlow(), this, b -> setVisibilityFromFlag(pauseInstructions, b));

        // For a fitness track action, an active status makes the service start in RECORDING. Any
        // other status queues a PAUSE to send once the service binds.
        if ("vnd.google.fitness.TRACK".equals(getIntent().getAction())) {
            String actionStatus = getIntent().getStringExtra("actionStatus");

            if (!"ActiveActionStatus".equals(actionStatus)) {
                pendingWearCommand = Constants.WearControlCommands.PAUSE;
            } else {
                getIntent().putExtra(ExtraKeys.EXTRA_START_STATE, RecordingStateChecks.RECORDING.getCode());
            }
        }

        // For a ride URI, the first path segment picks the action. For example, a path of "/stop"
        // queues PAUSE, while "/start", any other segment or no segment starts recording. Other
        // hosts are ignored. The start-state extra written here is read by bindLoggingService
        // after onStart.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                switch (uri.getHost()) {
                    case "ride":
                        String path = "start";

                        List<String> pathSegments = uri.getPathSegments();
                        if (pathSegments != null && pathSegments.size() > 0) {
                            path = pathSegments.get(0);
                        }

                        switch (path) {
                            case "stop":
                                pendingWearCommand = Constants.WearControlCommands.PAUSE;
                                break;

                            case "start":
                            default:
                                getIntent().putExtra(ExtraKeys.EXTRA_START_STATE, RecordingStateChecks.RECORDING.getCode());
                                break;
                        }
                        break;
                }
            }
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_log_route, menu);
        return true;
    }

    /**
     * Items not handled here go to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.settings:
                SettingsActivity.start(this, "pref_midride");
                return true;

            case R.id.volume:
                SubdialogFragment.FACTORY.newInstance(R.xml.pref_volume, R.string.volume).show(getSupportFragmentManager(), null);
                return true;

            // In navigation mode, with a bound service and a navigation trip, the stored route is
            // looked up. A route that is not ephemeral is opened for editing, and anything else
            // opens an empty planner.
            case R.id.planner: {
                Troute remoteRoute = null;
                if (tripViewModel.getNavigationMode().getValue()) {
                    RWLoggingService service = loggingService;
                    if (service != null) {
                        TrouteLocalId navId = service.getNavigationTripId();
                        if (navId != null) {
                            remoteRoute = TrouteDao.findById(navId);
                        }
                    }
                }

                Intent intent;
                if (remoteRoute != null && !remoteRoute.isEphemeralNav()) {
                    // If the Troute belongs to an Route we modify it
                    intent = AppUtils.buildIntent(remoteRoute.getInternalUri(), Intent.ACTION_EDIT);
                } else {
                    // Otherwise open the planner with a fresh route
                    intent = AppUtils.newActivityIntent(RoutePlanningActivity.class);
                }

                startActivity(intent);
                return true;
            }

            // Both reroute items go through the service singleton's logger thread and then refresh
            // the menu, because the reroute state changes which items apply.
            case R.id.stop_reroute: {
                NavigationManager navigationManager = RWLoggingService.getInstance().loggerThread.getNavigation();
                if (navigationManager != null) {
                    navigationManager.popEngine(true);
                }
                supportInvalidateOptionsMenu();
                return true;
            }

            case R.id.perform_rbc: {
                NavigationManager navigationManager = RWLoggingService.getInstance().loggerThread.getNavigation();
                if (navigationManager != null) {
                    navigationManager.startReroute();
                }
                supportInvalidateOptionsMenu();
                return true;
            }

            case R.id.live_stream:
                showLiveLogDialog();
                return true;

            case R.id.add_poi:
                showAddPoiDialog();
                return true;

            // Only asks for confirmation. The actual stop happens in onPositiveClick under the
            // topNavigationDialog tag.
            case R.id.stop_navigation:
                SimpleAlertDialogFragment d = SimpleAlertDialogFragment.newFromResources(R.string.stop_navigation, R.string.stop_navigation_confirm, android.R.string.ok, android.R.string.cancel);
                d.show(getSupportFragmentManager(), "RouteLoggingActivity.topNavigationDialog");
                supportInvalidateOptionsMenu();
                return true;

            case R.id.show_playback:
                playbackView.setVisibility(View.VISIBLE);
                return true;

            case R.id.debug_layers:
                // Queued on the map view model, so it runs once a map is available.
                mapViewModel.enqueueMapAction(rwMap -> { rwMap.debugDumpLayers(); return Unit.INSTANCE; });
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate through loggingTabManager.restoreState.
        loggingTabManager.saveState(outState);
    }

    /**
     * Retries every 25 ms until the service is bound and has loaded its ride info, then switches
     * the route. The retrying stops once the activity is finishing.
     */
    private class PendingNavigationRunnable implements Runnable {
        private TrouteLocalId trouteId;

        PendingNavigationRunnable(TrouteLocalId trouteId) {
            this.trouteId = trouteId;
        }

        @Override public void run() {
            if (isFinishing()) {
                return;
            }

            // The service takes a route once its logger has loaded the ride.
            if (loggingService == null || loggingService.getRideInfo() == null) {
                scheduleNavigation(trouteId);
            } else {
                logging.Logger2.d("Setting Troute!!");
                switchNavigationRoute(trouteId);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;

        // Asks the service side to broadcast its nav and stats data again, so NavDataSync catches
        // up after the pause.
        navDataSync.doRequest(new LoggingEvent(LoggingEvent.Type.Rebroadcast));
        String garminRadarAddress = AppUtils.readStringPrefApp("com.evdetor.mobile.settings.GARMIN_RADAR", "");
        boolean bluetoothEnabled = AppUtils.getBooleanPref(getString(R.string.pref_enable_bluetooth_key), false);

        // The radar view is shown only when a radar address is stored and the Bluetooth pref is
        // on. It goes on the right or left according to its pref. onStop hides both again.
        if (garminRadarAddress.length() > 0 && bluetoothEnabled) {
            boolean placeOnRight = AppUtils.getBooleanPref(getString(R.string.pref_radar_align_right), false);
            findViewById((placeOnRight) ? R.id.radar_view_right : R.id.radar_view).setVisibility(View.VISIBLE);
        }

        checkPowerSaveMode();

        // From API 23, enabled Bluetooth LE devices trigger the location-services dialog. create
        // may return null, and an existing dialog with the same tag is not shown twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BlueDev[] leDevs = BluetoothDeviceDao.getEnabledLeDevices();
            if (leDevs != null && leDevs.length > 0) {
                DialogFragment fragment = LocationServicesDialogFragment.create(this, R.string.enable_location_message_ride, null);
                if (fragment != null && getSupportFragmentManager().findFragmentByTag("RouteLoggingActivity.EnableLocation") == null) {
                    fragment.show(getSupportFragmentManager(), "RouteLoggingActivity.EnableLocation");
                }
            }
        }

        // Logs the resume with the current orientation, landscape or portrait.
        Bundle bundle = new Bundle(1);
        bundle.putString("orientation", isLandscape() ? "landscape" : "portrait");
        RWApp.getApp().getAnalytics().logEvent("resume_recording", bundle);
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override protected void onStart() {
        super.onStart();

        localBroadcastManager.registerReceiver(wearControlReceiver, new IntentFilter("com.rwgps.mobile.control"));

        PowerSaveModeHelper.Companion.register();
        navDataSync.register("com.evdetor.mobile.lib.metrics.NAV_AND_STATS");

        // The trip model's retained mode is copied into the map model before observing, so the map
        // starts in the same fullscreen mode. Changes then flow from map to trip through
        // updateFullscreenMode.
        MutableStateFlow<MapControls.FullscreenMode> fullscreenFlow = mapViewModel.getFullscreenMode();
        fullscreenFlow.setValue(tripViewModel.getFullscreenMode().getValue());
        KotlinUtilsKt.observe(fullscreenFlow, this, this::updateFullscreenMode);

        LoggingExtensionsKt.setupTracking(this);

        mapViewModel.enqueueMapAction((rwMap) -> setupMap(rwMap));

        // The intro flag is stripped from the intent, so the next onStart does not show the intro
        // again.
        ShowIntroAction.Companion.ParsedIntent pi = ShowIntroAction.Companion.parseIntent(getIntent());
        setIntent(pi.getCleanedIntent());

        if (pi.getStartIntro() && !(boolean) tripViewModel.getStockIntroRunning().getValue()) {
            LoggingIntroExtensionsKt.showStockIntroAndFinish(this);
        }

        // Binds the service, or requests the location permission first.
        checkLocationPermissionAndStartLogging();
    }

    /**
     * Container into which the FragmentSwapActivity base places tab fragments.
     */
    @Override protected int getContainerId() {
        return R.id.v_tab_content;
    }

    @Override protected void onStop() {
        // Unbinding here ends the service callbacks while the screen is not visible. They come
        // back through onStart.
        unbindLoggingService();
        navDataSync.unRegister();

        localBroadcastManager.unregisterReceiver(wearControlReceiver);

        PowerSaveModeHelper.Companion.register();

        findViewById(R.id.radar_view).setVisibility(View.GONE);
        findViewById(R.id.radar_view_right).setVisibility(View.GONE);
        super.onStop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears the track status and drops the location listener so neither outlives this
        // activity.
        mapViewModel.getTrackStatus().setValue(null);
        locationListener = null;
    }

    @Override public void onLiveLogDismissed(LiveLogDialogFragment dialog) {
        liveLogDialogShown = false;
    }

    private void onLiveLogButtonClick(View view) {
        showLiveLogDialog();
    }

    private void onPauseInstructionsClick(View v) {
        tripViewModel.hidePauseInstructions();
    }

    /**
     * A null track state clears both the route selection and the cue list.
     */
    private static void bindCues(ElevationProfileViewModel profileData, CuesFragment.CuesViewModel cuesViewModel, MapModelTroutes.TrackState ts) {
        profileData.getRouteSelection().setValue(ts);
        final TrouteFull troute = (ts != null) ? ts.getFull() : null;
        final List cues = (troute != null) ? troute.getCues() : null;
        cuesViewModel.getCues().setValue(cues);
    }

    @Override
    public void onNeutralClick(NotifyingDialogFragment dialog) {
        // EnableLocation opens location help. ViewPOI switches from viewing the POI to editing it.
        switch (dialog.getTag()) {
            case "RouteLoggingActivity.EnableLocation":
                LocationServicesDialogFragment.openLocationHelp(this);
                break;
            case "RouteLoggingActivity.ViewPOI":
                PoiDialogFragment fragment = (PoiDialogFragment) dialog;
                POI poi = fragment.getPoi();
                showEditPoiDialog(poi);
                break;
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onPositiveClick(NotifyingDialogFragment dialog) {
        switch (dialog.getTag()) {
            case "RouteLoggingActivity.EnableLocation": {
                LocationServicesDialogFragment.openLocationSettings(this);
                break;
            }

            // Both the navigation-complete dialog and the stop-navigation confirmation go back to
            // the last tab and end navigation.
            case "RouteLoggingActivity.NavCompleteDialog":
            case "RouteLoggingActivity.topNavigationDialog":
                loggingTabManager.resetToLastTab();
                stopNavigation();
                break;

            case "RouteLoggingActivity.ResumeRideDialog":
                sendLoggingCommand(LocationLoggerThread.LoggingStateCommand.Resume);
                break;

            case "RouteLoggingActivity.EditPOI": {
                EditPoiDialogFragment fragment = (EditPoiDialogFragment) dialog;
                POI poi = fragment.getPoi();

                // The POI is added to the route held by the edit dialog's companion and tied to
                // the current trip. A failed add shows a toast, and the map's live track layer is
                // enabled either way.
                TrouteFull troute = EditPoiDialogFragment.Companion.getCurrentTroute();
                final TrouteLocalId lId = getCurrentTripId();
                if (poi != null && troute != null && lId != null) {
                    if (!troute.addPoi(poi, lId)) {
                        Toast.makeText(this, AppUtils.getString(R.string.failed_to_save_poi), Toast.LENGTH_SHORT).show();
                    }

                    NavRouteMapKt.enableLiveTrackLayer(mapViewModel, this);
                }
                break;
            }

            case "RouteLoggingActivity.PowerSaving":
                try {
                    startActivity(AppUtils.newActionIntent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
                } catch (Exception e) { /* ignore */ }
                break;

            // Going online turns the offline pref off, then retries the live-log dialog.
            case "RouteLoggingActivity.LiveLogOffline":
                AppUtils.writeBooleanPref(this, getString(R.string.pref_offline_key), false);
                showLiveLogDialog();
                break;

            case "RouteLoggingActivity.ViewPOI": {
                PoiDialogFragment fragment = (PoiDialogFragment) dialog;
                POI poi = fragment.getPoi();

                // Editable POIs are removed on positive. Other POIs open in POIActivity instead.
                if (poi.getEditable()) {
                    removePoi(poi);
                } else {
                    POIActivity.launch(this, poi);
                }
                break;
            }

            default:
                super.onPositiveClick(dialog);
                break;
        }
    }

    @Override public void onNegativeClick(NotifyingDialogFragment dialog) {
        switch (dialog.getTag()) {
            // The resume dialog's negative button means saving instead. Recording finishes and the
            // ride is saved, which also closes the screen.
            case "RouteLoggingActivity.ResumeRideDialog":
                sendLoggingCommand(LocationLoggerThread.LoggingStateCommand.FinishRecording);
                saveRide();
                break;

            case "RouteLoggingActivity.NavCompleteDialog":
                // Declining at navigation completion restarts the navigation engine.
                navDataSync.doRequest(new RWNavEngineEvent(RWNavEngineEvent.NavEngineEvent.Restart));
                break;

            case "RouteLoggingActivity.ViewPOI":
                PoiDialogFragment fragment = (PoiDialogFragment) dialog;
                POI poi = fragment.getPoi();
                showMovePoiDialog(poi);
                break;

            default:
                super.onNegativeClick(dialog);
                break;
        }
    }

    /**
     * Looks the view up inside the pause prompt, so only the prompt's buttons can be relabelled.
     */
    private void setButtonLabel(int view, int res) {
        ((TextView)promptLayout.findViewById(view)).setText(res);
    }

    /**
     * Each onRequestOk overload handles one result type from the nav and stats broadcasts.
     */
    private class NavDataSync extends AsyncRequestHandler {
        public void onRequestOk(RideStatsCalculator calc) {
            onRideStatsUpdated(calc);
        }

        public void onRequestOk(NavJob job) {
            // Navigation mode is set only when it is off, so observers do not fire again for the
            // same value.
            if (!tripViewModel.getNavigationMode().getValue()) {
                tripViewModel.getNavigationMode().setValue(true);
            }

            tripViewModel.setTrip(job);
            NavRouteMapKt.syncNavigation(mapViewModel, job, RouteLoggingActivity.this);
        }

        public void onRequestOk(NameValueJob nameValueJob) {
            // The job's name is the toast text and its value is the toast duration.
            Toast.makeText(RouteLoggingActivity.this, nameValueJob.getName(), nameValueJob.getValue()).show();
        }

        public void onRequestOk(RideEventRequest event) {
            // Events are dispatched by ordinal. Case 0 (logged as BadLocations) re-runs the
            // permission and start check. Cases 1 and 2 both show the resume dialog under one tag,
            // with different messages. Cases 3 to 6 set reroute banners, and case 4 also refreshes
            // the menu.
            switch (event.getEvent().ordinal()) {
                case 0:
                    logging.Logger2.d("onRequestOk: BadLocations");
                    checkLocationPermissionAndStartLogging();
                    break;

                case 1:
                    SimpleAlertDialogFragment fragment = SimpleAlertDialogFragment.newFromResources(R.string.resume_q, R.string.resume_long, R.string.resume_ride, R.string.save_instead);
                    fragment.show(getSupportFragmentManager(), "RouteLoggingActivity.ResumeRideDialog");
                    break;

                case 2:
                    SimpleAlertDialogFragment farFragment = SimpleAlertDialogFragment.newFromResources(R.string.resume_q, R.string.resume_far, R.string.resume_ride, R.string.save_instead);
                    farFragment.show(getSupportFragmentManager(), "RouteLoggingActivity.ResumeRideDialog");
                    break;

                case 3:
                    LoggingExtensionsKt.setBannerState(RouteLoggingActivity.this, BannerState.RerouteStart);
                    break;

                case 4:
                    LoggingExtensionsKt.setBannerState(RouteLoggingActivity.this, BannerState.RerouteSuccess);
                    supportInvalidateOptionsMenu();
                    break;

                case 5:
                    LoggingExtensionsKt.setBannerState(RouteLoggingActivity.this, BannerState.RerouteFailNoPath);
                    break;

                case 6:
                    LoggingExtensionsKt.setBannerState(RouteLoggingActivity.this, BannerState.RerouteFailNoNetwork);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stats for a trip other than the current one are ignored, unless the stock intro is running.
     * For example, with the current trip A and a calculator for trip B, nothing changes.
     */
    public void onRideStatsUpdated(RideStatsCalculator calculator) {
        TrouteLocalId latest = getCurrentTripId();
        if (!calculator.getLocalId().equals(latest) && !((Boolean)tripViewModel.getStockIntroRunning().getValue())) {
            return;
        }

        NavRouteMapKt.showTripOnMap(mapViewModel, calculator);

        tripViewModel.setRideStats(calculator);
    }

    /**
     * Without a share action this returns null. With one, it returns NO_SHARE_INTENT while the
     * logger is inactive or unbound, and otherwise a text intent.
     */
    @Override protected Intent getShareIntent(boolean hasShareAction) {
        String privacyCode = null;
        if (hasShareAction) {
            boolean isRecording = false;
            if (loggingService != null) {
                isRecording = loggingService.isLoggerActive();
                privacyCode = loggingService.getRemotePrivacyCode();
            }

            if (!isRecording) {
                return RWAppCompatActivity.NO_SHARE_INTENT;
            }

            Intent intent = AppUtils.newActionIntent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.currently_riding));

            // The link is built from the server origin and the account id. The privacy code is
            // added as a query parameter only when the service has one.
            String url = AppUtils.getServerOrigin(this) + String.format("/users/%1$s/live_log", Account.get().getId());
            if (privacyCode != null) {
                url += "?privacy_code=" + privacyCode;
            }

            intent.putExtra(Intent.EXTRA_TEXT, url);
            return intent;
        }

        return null;
    }

    @Override
    public void onPreferencesCreated(PreferenceFragmentCompat preferenceScreen) {
        // Applies only to the preference screen that contains the nav-warning pref. Radar alerts
        // show only when a radar address is stored, and the interval announcement is hidden while
        // an experience is active.
        if (preferenceScreen.getPreferenceScreen().findPreference(getString(R.string.pref_nav_warning_key)) != null) {
            boolean hasRadar = !AppUtils.readStringPrefApp("com.evdetor.mobile.settings.GARMIN_RADAR", "").isEmpty();
            preferenceScreen.findPreference(getString(R.string.pref_radar_alerts)).setVisible(hasRadar);
            preferenceScreen.findPreference(getString(R.string.pref_interval_announce_key)).setVisible(!Experience.Companion.active());
        }
    }
}
