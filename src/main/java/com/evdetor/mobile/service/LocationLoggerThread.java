/*
 * Runs a dedicated looper thread that records a ride. run prepares the looper, creates the message
 * handler and calls startup. startup loads the ride, builds the listener lists from preferences,
 * observes the location and GPS-unusable flows with that handler, and starts a timer message that
 * calls recordPoint every loggingInterval seconds. A RecordMapContext state machine holds the
 * recording state and reports each transition to propertyChange, which passes it on to the service
 * and the state listeners. Shutdown goes through the state machine: once it reaches SHUTDOWN, the
 * next handled message tears everything down and quits the looper, after which run tells the
 * service to stop.
 */
package com.evdetor.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import app.resources2.AppUtils;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.core.async.jobs.RWAsyncJob;
import com.evdetor.mobile.core.metrics.IntervalCalculator;
import com.evdetor.mobile.core.model.LatLng;
import com.evdetor.mobile.core.model.TrackPoint;
import com.evdetor.mobile.lib.filters.ElevationCalculator;
import com.evdetor.mobile.lib.jobs.NavJob;
import com.evdetor.mobile.lib.jobs.RideStatsCalculator;
import com.evdetor.mobile.lib.jobs.events.LoggingEvent;
import com.evdetor.mobile.lib.jobs.events.RideEventRequest;
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad;
import com.evdetor.mobile.lib.model.BlueDev;
import com.evdetor.mobile.lib.model.RideInfo;
import com.evdetor.mobile.lib.model.misc.CombinedTroute;
import com.evdetor.mobile.lib.model.troutes.Troute;
import com.evdetor.mobile.lib.model.troutes.TrouteFull;
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId;
import com.evdetor.mobile.lib.nav.NavigationManager;
import com.evdetor.mobile.lib.output.SpeechEventJob;
import com.evdetor.mobile.lib.output.SpeechTone;
import com.evdetor.mobile.lib.service.sensors.btle.BTLESensorManager;
import com.evdetor.mobile.lib.util.KotlinUtilsKt;
import com.evdetor.mobile.model.microradar.RadarListener;
import com.evdetor.mobile.output.CueAnnouncer;
import com.evdetor.mobile.output.DisplayPublisher;
import com.evdetor.mobile.output.FixedIntervalAnnouncer;
import com.evdetor.mobile.output.TTSHelper;
import com.evdetor.mobile.output.WearSyncManager;
import com.evdetor.mobile.service.location.LocationHelper;

import app.location.RideLocationHelper;
import app.location.TestLocationHelper;
import app.database.EventDao;
import app.database.TrackPointStore;
import app.database.TrouteDao;
import app.jobs2.NoopJob;
import app.jobs2.TrouteRemoteJob;
import app.main.RWAppHelper;
import storage.AutoPauseDetector;
import app.storage.RecordMapContext;
import app.storage.RecordingStateChecks;
import app.storage.RideRecorder;

import logging.Logger2;

import kotlin.Unit;

import app.sensor.ExtendedDataProvider;
import listeners.NavListener;
import app.lifecycle.Shutdownable;
import listeners.StateListener;
import listeners.StatsListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import nl.snp.mobile.R;

import kotlinx.coroutines.Job;

/**
 * This class runs the thread that records location and sensor data for the current ride.
 */
public class LocationLoggerThread extends Thread
    implements SensorEventListener, BTLESensorManager.StatusListener,
    DisplayPublisher.DisplayHost, SharedPreferences.OnSharedPreferenceChangeListener,
    RideRecorder, PropertyChangeListener {

    /**
     * Dispatches the message codes below on the logger looper, calling back into the logger it
     * holds.
     */
    private static class MessageHandler extends Handler {
        LocationLoggerThread logger;

        MessageHandler(LocationLoggerThread logger) {
            this.logger = logger;
        }

        @Override
        public void handleMessage(Message msg) {
            // MSG_START_STOP is the recording timer: it records one point and posts itself again
            // after loggingInterval seconds (an interval of 5 gives 5000 ms), so the tick only
            // ends once the state machine reaches SHUTDOWN.
            switch (msg.what) {
                case MSG_START_STOP:
                    logger.recordPoint();
                    if (logger.stateMachine.getCurrentState() != RecordingStateChecks.SHUTDOWN) {
                        sendEmptyMessageDelayed(MSG_START_STOP, logger.loggingInterval * 1000);
                    }
                    break;

                case MSG_RESUME:
                    logger.sendCommand(LoggingStateCommand.Resume);
                    break;

                case MSG_STOP_SELF:
                    Logger2.d("Deferred Stopping Self");
                    logger.stateMachine.shutdown();
                    break;

                // This case returns instead of breaking, so a stats rebroadcast skips the
                // pending-shutdown check below.
                case MSG_SEND_STATS:
                    logger.statsCalculator.state = 1;
                    logger.sendStats();
                    logger.requestTripUpdate();
                    return;

                case MSG_SEND_NOGPS:
                    logger.stateMachine.noGps();
                    break;
            }

            // handle pending shutdown on next pass
            if (logger.stateMachine.getCurrentState() == RecordingStateChecks.SHUTDOWN) {
                // Reached after every case except MSG_SEND_STATS: resources are released first,
                // then quitting the looper ends Looper.loop in run, which goes on to stop the
                // service.
                logger.shutdown();
                Looper.myLooper().quit();
            }
        }

    }

    /**
     * Receives the results of jobs passed to dataSync.doRequest, with one onRequestOk overload per
     * job type; registered in startup under a channel name and unregistered in shutdown.
     */
    class MyDataSync extends AsyncRequestHandler {

        public void onRequestOk(NavJob request) {
            // Cached so later NavJobs chain from it in handleLocation and requestTripUpdate, and
            // so sendStats can attach it to the stats calculator.
            lastRequest = request;

            for (NavListener listener : requestListeners) {
                listener.onNavUpdate(request);
            }
        }

        public void onRequestOk(RideStatsCalculator request) {
            // Runs at most once per ride, because checkLongPause sets didDurationCheck on its
            // first full check.
            checkLongPause();

            // is auto wheel size
            if (request.troute != null) {
                // A negative circumference marks it as unknown, so the first positive value
                // computed by the stats job is pushed to the Bluetooth manager, kept in rideInfo
                // and saved; e.g. -1 and 2096 gives 2096 everywhere, and later results are ignored
                // because the stored value is no longer negative.
                if (rideInfo.wheelCircumference < 0
                    && request.wheelCircumference > 0) {
                    bluetoothSensors.setWheelCircumference(request.wheelCircumference);
                    rideInfo.wheelCircumference = request.wheelCircumference;
                    TrouteDao.updateCircumference(rideInfo.tripId,
                        rideInfo.wheelCircumference);
                }
            }

            for (StatsListener listener : statsListeners)
                listener.onStatsUpdate(request);
        }

        public void onRequestOk(TrouteRemoteJob job) {
            // A route comment is spoken only while live logging is on, the speak-comments
            // preference is set and the job belongs to this ride's remote trip.
            if (liveLogger != null && speakComments
                    && job.routeId.equals(rideInfo.remoteTripId)) {
                SpeechEventJob.Companion.enqueue(SpeechTone.None, job.label); // Announce comment
            }
        }

        public void onRequestOk(LoggingEvent job) {
            // Log events are saved against the current trip only once it has a tripId; Rebroadcast
            // posts MSG_SEND_STATS to the logger looper.
            switch (job.type) {
                case Log:
                    TrouteLocalId tId = rideInfo.tripId;
                    if (tId != null) {
                        EventDao.insertEvent(job.message, job.extras, tId);
                    }
                    break;
                case Rebroadcast:
                    rebroadcast();
                    break;
            }
        }

        public void onRequestOk(TrouteLoad request) {
            // Handles the offline route load sent by requestNavigation, whose key is the route's
            // local id string; it is turned back into a TrouteLocalId for onNavigationResolved,
            // and a missing response does nothing.
            CombinedTroute response = request.getResponse() != null ? request
                .getResponse().getTroute() : null;

            if (response != null) {
                String id = request.getKey();
                TrouteLocalId lid = id != null ? TrouteLocalId.Companion.make(id) : null;
                if (lid != null)
                    onNavigationResolved(lid, response.getTroute(), response.getFull());
                else
                    Logger2.i("onRequestOk: Unexpected TrouteRequest closure: %s", id);
            }
        }

    }

    /**
     * Commands handled by sendCommand; MSG_RESUME also arrives here as Resume.
     */
    public enum LoggingStateCommand {
        Cancel, FinishRecording, Pause, Resume, Shutdown
    };

    /**
     * Keeps batteryLevel as a fraction from each ACTION_BATTERY_CHANGED broadcast.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int oldSoc = (int) (batteryLevel * 100);
            // Level divided by scale: level 57 with scale 100 gives 0.57, logged as 57% only when
            // the whole-percent value differs from the previous one.
            batteryLevel = ( rawlevel / (float) scale);
            int newSoc = (int) (batteryLevel * 100);
            if (newSoc != oldSoc)
                Logger2.d("Battery: %d%%", newSoc);
        }
    }

    /**
     * Stops the engines of the manager captured at construction and drops its reference, so
     * running it twice stops them once.
     */
    private static class NavigationCloser implements Runnable {
        private NavigationManager navigation;

        NavigationCloser(NavigationManager navigation) {
            this.navigation = navigation;
        }

        @Override
        public void run() {
            if (navigation != null) {
                navigation.stopEngines();
                navigation = null;
            }
        }
    }

    /**
     * Builds the new NavigationManager for the route on the handler, stores the route path in the
     * trip metadata, then sends stats and a trip update so listeners see the new navigation.
     */
    private class NavigationStarter implements Runnable {
        private Troute troute;
        private TrouteFull fullTroute;

        public NavigationStarter(Troute troute, TrouteFull fullTroute) {
            this.troute = troute;
            this.fullTroute = fullTroute;
        }

        @Override
        public void run() {
            navigationManager = new NavigationManager(false, troute,
                fullTroute, rideInfo.tripId);
            rideInfo.tripMetadata.getNavId().setValue(troute.getPath());
            sendStats();
            requestTripUpdate();
        }
    }

    /**
     * Registered in startup; unregistered and nulled in shutdown.
     */
    BatteryReceiver batteryReceiver;
    /**
     * Written by BatteryReceiver; stays 0 until the first broadcast arrives.
     */
    private float batteryLevel;

    /**
     * Every component that shutdown must stop; configureAntAndRadar and loadTrip also use
     * membership here to decide whether a component already exists.
     */
    private ArrayList<Shutdownable> sensorListeners;
    /**
     * Passed with each stored point to TrackPointStore.logPoint so their current readings are
     * saved with it.
     */
    private ArrayList<ExtendedDataProvider> recordingSensors;
    /**
     * Told of each paused/unpaused change by propertyChange.
     */
    private ArrayList<StateListener> stateListeners;
    /**
     * Receive each finished RideStatsCalculator result.
     */
    private ArrayList<StatsListener> statsListeners;
    /**
     * Receive each finished NavJob result.
     */
    private ArrayList<NavListener> requestListeners;
    /**
     * Last location stored by recordPoint; handleLocation throttles against it and recordPoint
     * compares with it to avoid storing the same fix twice.
     */
    private Location lastLocation;

    /**
     * Jobs returned by observeOnHandler in startup; cancelled in shutdown.
     */
    private Job locationSubscription = null;
    private Job pauseSubscription = null;

    private AutoPauseDetector autoPauseDetector;
    /**
     * Seconds between recordPoint ticks, parsed from a string preference.
     */
    private int loggingInterval;
    private boolean autoPauseEnabled;
    private boolean speakComments;
    private boolean notifyPoorGps;
    
    private Handler delayHandler;

    public RideInfo rideInfo;
    public RideStatsCalculator statsCalculator;
    public BTLESensorManager bluetoothSensors;
    
    private DisplayPublisher displayPublisher;
    private RadarListener radarListener;
    /**
     * Non-null only while live logging is on; see setLiveLogging.
     */
    LiveLogger liveLogger;

    private boolean started = false;

    private RWLoggingService service;
    /**
     * Applied to the state machine at the start of startup.
     */
    private RecordMapContext.RecordMapState startState;
    private LocationHelper locationHelper;
    /**
     * Partial wake lock held while the thread runs; screenWakeLock is a separate lock for the
     * proximity wake.
     */
    private PowerManager.WakeLock powerWakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private SensorManager sensorManager;
    /**
     * Bound to the logger thread's own looper in run; given to RideLocationHelper when replaying a
     * stored ride.
     */
    private Handler mainHandler = null;
    private ElevationCalculator elevationCalculator;

    // message protocol
    private static final int MSG_START_STOP = 0;
    private static final int MSG_RESUME = 2;
    private static final int MSG_SEND_STATS = 3;
    private static final int MSG_STOP_SELF = 4;
    private static final int MSG_SEND_NOGPS = 5;

    /**
     * Created in run; methods that may be called before that check it for null before posting.
     */
    private Handler handler;
    private MyDataSync dataSync;
    private NavigationManager navigationManager;
    private NavJob lastRequest;

    /**
     * Built in the constructor with this as its RideRecorder; its transitions reach
     * propertyChange.
     */
    RecordMapContext stateMachine;

    // Initialization
    LocationLoggerThread(RWLoggingService service, RecordMapContext.RecordMapState startState) {
        // Runs on the creating thread and only stores inputs and wires the state machine; setup
        // that needs the looper waits for run.
        this.service = service;
        this.startState = startState;

        // Registering this is what routes every state transition to propertyChange.
        this.stateMachine = new RecordMapContext(this);
        this.stateMachine.addStateListener(this);
        delayHandler = new Handler();
    }

    /**
     * Does nothing if the lock is already held and reuses an existing lock object; any
     * RuntimeException is logged and swallowed so startup continues without it.
     */
    private void acquireWakeLock() {
        if (powerWakeLock != null && powerWakeLock.isHeld()) {
            return;
        }

        Logger2.d("Acquiring wake lock.");

        try {
            PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                Logger2.d("Power manager null.");
                return;
            }

            if (powerWakeLock == null) {
                // A partial wake lock keeps the CPU running with the screen off so the timer and
                // location handling go on.
                powerWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "RWGPS:LocationLoggerThread.Power");
                if (powerWakeLock == null) {
                    Logger2.d("Cannot create a new wake lock.");
                    return;
                }
            }
            if (!powerWakeLock.isHeld()) {
                powerWakeLock.acquire();
                if (!powerWakeLock.isHeld()) {
                    Logger2.d("Cannot acquire wake lock.");
                    return;
                }
            }
        } catch (RuntimeException e) {
            Logger2.e(e);
            return;
        }
    }

    /**
     * A single WearSyncManager is added to all five lists, so it gets state, stats, navigation,
     * recording data and a shutdown call.
     */
    private void addAnnouncers() {
        WearSyncManager wear = new WearSyncManager();
        wear.register();

        sensorListeners.add(wear);
        stateListeners.add(wear);
        recordingSensors.add(wear);
        requestListeners.add(wear);
        statsListeners.add(wear);
    }

    /**
     * Called at startup and again for every preference change, always rereading all four values.
     */
    private void readPreferences(SharedPreferences preferences) {
        // The interval is stored as text, e.g. "5" becomes 5 seconds; a non-numeric value would
        // throw NumberFormatException here.
        loggingInterval = Integer.parseInt(preferences.getString(
            service.getString(R.string.pref_logging_interval_key),
            service.getString(R.string.pref_logging_interval_default)));
        speakComments = preferences.getBoolean(
            service.getString(R.string.pref_live_logging_speak_comments_key),
            service.getResources().getBoolean(R.bool.pref_live_logging_speak_comments_default));
        autoPauseEnabled = preferences.getBoolean(
            service.getString(R.string.pref_auto_pause_key),
            service.getResources().getBoolean(R.bool.pref_auto_pause_default));
        notifyPoorGps = preferences.getBoolean(
            service.getString(R.string.pref_notify_poor_gps_key),
            service.getResources().getBoolean(R.bool.pref_notify_poor_gps_default));

        // Turning auto-pause off while auto-paused resets the detector and resumes, so the ride is
        // not left paused with no detector to end it.
        if (!autoPauseEnabled && stateMachine.getCurrentState() == RecordingStateChecks.AUTO_PAUSED) {
            autoPauseDetector.reset();
            stateMachine.autoPauseResume();
        }
    }

    /**
     * Each of the three blocks below creates one component only when its settings are on and it is
     * not already in sensorListeners, and otherwise removes and shuts down every instance of that
     * type.
     */
    private void configureAntAndRadar(SharedPreferences preferences) {
        Logger2.d("configureBluetooth");

        boolean ant = preferences.getBoolean(
            service.getString(R.string.pref_enable_bluetooth_key), false);
        // The display and the radar count as enabled when their stored setting string is
        // non-empty.
        boolean enable = preferences.getString("com.evdetor.mobile.settings.RFLKT", "").length() > 0;
        boolean radar = preferences.getString("com.evdetor.mobile.settings.GARMIN_RADAR", "").length() > 0;

        // Configure Bluetooth, then start/stop all listeners dependent on it. One already running is kept:
        // the manager follows the saved sensors itself, and a display or radar is unpaired (its setting
        // cleared, which stops it here) before another is paired.

        if (ant && !sensorListeners.contains(bluetoothSensors)) {
            // The new manager is started and added to the recording sensors so its readings are
            // saved with each point.
            bluetoothSensors = new BTLESensorManager(handler);
            bluetoothSensors.addStatusListener(this);
            bluetoothSensors.start();
            recordingSensors.add(bluetoothSensors);
            sensorListeners.add(bluetoothSensors);
        } else if (!ant) {
            // remove
            for (Iterator<Shutdownable> iter = sensorListeners.iterator(); iter.hasNext(); ) {
                Shutdownable listener = iter.next();
                if (listener instanceof BTLESensorManager) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // scanning the list.
                    iter.remove();
                    recordingSensors.remove(listener);
                    listener.shutdown();
                }
            }
        }

        if (ant && enable && !sensorListeners.contains(displayPublisher)) {
            // The display needs Bluetooth and its own setting, and joins every list because it
            // shows state, stats and navigation.
            displayPublisher = new DisplayPublisher(service, this);

            sensorListeners.add(displayPublisher);
            stateListeners.add(displayPublisher);
            requestListeners.add(displayPublisher);
            statsListeners.add(displayPublisher);
            recordingSensors.add(displayPublisher);
        } else if (!(ant && enable)) {
            // remove
            for (Iterator<Shutdownable> iter = sensorListeners.iterator(); iter.hasNext(); ) {
                Shutdownable listener = iter.next();
                if (listener instanceof DisplayPublisher) {
                    iter.remove();
                    stateListeners.remove(listener);
                    requestListeners.remove(listener);
                    statsListeners.remove(listener);
                    recordingSensors.remove(listener);
                    listener.shutdown();
                }
            }
        }

        if (ant && radar && !sensorListeners.contains(radarListener)) {
            // The radar listener only needs to be shut down, so it joins sensorListeners alone.
            radarListener = new RadarListener();
            sensorListeners.add(radarListener);
        } else if (!(ant && radar)) {
            // remove
            for (Iterator<Shutdownable> iter = sensorListeners.iterator(); iter.hasNext(); ) {
                Shutdownable listener = iter.next();
                if (listener instanceof RadarListener) {
                    iter.remove();
                    listener.shutdown();
                }
            }
        }
    }

    private void configureElevation(SharedPreferences preferences) {
        // Only a device with a barometer gets an elevation calculator; its pressure events come
        // through onSensorChanged, and without one elevationCalculator stays null and no pressure
        // events arrive.
        sensorManager = (SensorManager)RWAppHelper.getInstance().getSystemService(Context.SENSOR_SERVICE);

        Sensor pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressure != null) {
            elevationCalculator = new ElevationCalculator();
            sensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_NORMAL);

            sensorListeners.add(elevationCalculator);
            recordingSensors.add(elevationCalculator);
        }
    }

    @SuppressWarnings("deprecation")
    private void configureProximity(SharedPreferences preferences) {
        // Proximity events are only registered when both the handlebar and proximity-wake
        // preferences are on, but the screen wake lock is created either way.
        boolean handlebar = preferences.getBoolean(
            service.getString(R.string.pref_enable_handlebar_key),
            service.getResources().getBoolean(R.bool.pref_handlebar_default));
        boolean proxWake = preferences.getBoolean(
            service.getString(R.string.pref_enable_prox_key),
            service.getResources().getBoolean(R.bool.pref_enable_prox_default));
        Logger2.d("startupProx: handlebar: %b, proxWake: %b", handlebar, proxWake);
        if (handlebar && proxWake) {
            // This replaces the SensorManager from configureElevation; shutdown unregisters this
            // listener from all sensors through it.
            sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (proximity != null) {
                    sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
                    Logger2.d("startupProx: listening for proximity events");
                }
            }
        }
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // A bright screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
            // the flag is deprecated, hence the suppression.
            screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "RWGPS:LocationLoggerThread.Screen");
        }
    }

    private void requestTripUpdate() {
        // With navigation active, re-sends the last NavJob with the current paused flag, or a
        // placeholder at 0,0 before any fix; without navigation a NoopJob is sent instead.
        if (dataSync != null) {
            RWAsyncJob nav;
            if (navigationManager != null) {
                boolean paused = RecordingStateChecks.isPaused(stateMachine.getCurrentState());
                nav = lastRequest != null ? lastRequest.withPaused(paused)
                        : new NavJob(navigationManager, null,
                                new LatLng(0, 0), 0, 0, 0, paused);
            } else {
                nav = new NoopJob();
            }
            dataSync.doRequest(nav);
        }
    }

    private void sendStats() {
        // Needs dataSync, a trip id and a calculator; the calculator itself is submitted, with the
        // last NavJob attached, and its result comes back to onRequestOk(RideStatsCalculator).
        if (dataSync != null && rideInfo.tripId != null && statsCalculator != null) {
            statsCalculator.sensors = lastRequest;
            statsCalculator.grade = batteryLevel;
            statsCalculator.pendingRecalc = false;

            dataSync.doRequest(statsCalculator);
        }
    }

    /**
     * Callback for the location flow; null values are ignored and Unit is returned to satisfy the
     * Kotlin lambda type.
     */
    private Unit onLocationUpdate(Location location) {
        if(location != null) {
            handleLocation(location);
        }
        return Unit.INSTANCE;
    }

    /**
     * Only a true value from the GPS-unusable flow triggers the bad-location event.
     */
    private Unit onBadLocation(Boolean isBad) {
        if(isBad) {
            sendBadLocationEvent();
        }
        return Unit.INSTANCE;
    }

    private void sendBadLocationEvent() {
        // Records a BadLocations ride event, then moves the state machine the same way a Pause
        // command does.
        dataSync.doRequest(new RideEventRequest(RideEventRequest.RideEvent.BadLocations));

        applyRecordingState();
    }
    
    private static final long LOCATION_DELTA_THRESHOLD = 800; // minimum ms between
                                                                // each update

    private void handleLocation(Location location) {
        RecordMapContext.RecordMapState state = stateMachine.getCurrentState();
        // All timing below uses the fix's own timestamp, not the wall clock.
        long time = KotlinUtilsKt.locationTimeMillis(location);

        /**
         * drop points that arrive less than LOCATION_DELTA_THRESHOLD ms after
         * the last recorded one
         * */
        long delta = Long.MAX_VALUE;
        // With no stored point, delta stays Long.MAX_VALUE so the first fix always passes; since
        // lastLocation is only set by recordPoint, fixes are measured against the last stored
        // point, e.g. stored at 10,000 ms, a fix at 10,500 ms (500 ms) is dropped and one at
        // 10,900 ms passes.
        if (lastLocation != null)
            delta = time - KotlinUtilsKt.locationTimeMillis(lastLocation);

        if (delta < LOCATION_DELTA_THRESHOLD) {
            Logger2.d("onLocationUpdated: updating too fast, dropping point %d ms from prev", delta);
            return;
        }
    
        // a reasonably accurate fix means we have GPS
        if (location.hasAccuracy()) {
            // Accuracy under 70 m calls gotGps, e.g. 12 m does and 85 m or no accuracy does not;
            // when recording, the state is read again because gotGps may change it and the branch
            // below depends on it.
            if (state == RecordingStateChecks.RECORDING && location.getAccuracy() < 70) {
                stateMachine.gotGps();
                state = stateMachine.getCurrentState();
            }
            else if (location.getAccuracy() < 70) {
                stateMachine.gotGps();
            }
        }

        // The auto-pause and navigation steps below run only when the state is not RECORDING after
        // the GPS check.
        if (state != RecordingStateChecks.RECORDING) {
            // send pause event
            if (autoPauseEnabled && state != RecordingStateChecks.STOPPED) {
                // The detector needs speed, so fixes without speed never change the auto-pause
                // state.
                if (location.hasSpeed()) {
                    if (autoPauseDetector.detectPause(location)) {
                        if (!autoPauseDetector.paused) {
                            // When the detector reports a change and its paused flag is false, the
                            // ride resumes: a pause span starting PAUSE_DELAY before this fix and
                            // ending at it is stored, any pending pause log is written and the
                            // stats are reset; otherwise the ride auto-pauses.
                            stateMachine.autoPauseResume();

                            // create an pause/resume pair in the TrackPoint table
                            TrackPointStore.addAutoPausedSpan(rideInfo.tripId, time
                                - AutoPauseDetector.PAUSE_DELAY, time);

                            if (autoPauseDetector.logPending)
                                autoPauseDetector.logAutoPause(rideInfo.tripId);

                            statsCalculator.reset();
                        }
                        else
                            stateMachine.autoPausePause();
                    }
                }
            }
   
            if (navigationManager != null) {
                // Each fix sends a NavJob with its position, time, accuracy, the distance so far
                // (0 without a calculator) and the paused flag, chained from the previous result.
                double currentDistance = statsCalculator != null ? statsCalculator.intervals
                    .getDistance()
                    : 0;

                dataSync.doRequest(new NavJob(navigationManager, lastRequest,
                    new LatLng(location.getLatitude(), location.getLongitude()),
                    time, location.getAccuracy(), currentDistance,
                    RecordingStateChecks.isPaused(state)));
            }
        }

        // Every fix that passed the throttle reaches the service, whatever the recording state.
        service.dispatchLocation(location);
    }

    private boolean checkDistanceJump(LatLng loc) {
        // Runs at most once per ride: true only when the given position is more than 500 m from
        // the last stored track point, e.g. 650 m away, which also marks the long-pause check as
        // done.
        if (!rideInfo.didDistanceCheck && statsCalculator != null
            && statsCalculator.lastTime != null
            && stateMachine.getCurrentState() != RecordingStateChecks.STOPPED) {
            rideInfo.didDistanceCheck = true;

            TrackPoint point = statsCalculator.troute.getTrack().getLastPoint();
            if (point != null && point.latLng != null) {

                // check for abnormal changes in location
                if (loc.distanceTo(point.latLng) > 500.0)
                { // more than 500m from the last recorded point
                    rideInfo.didDurationCheck = true; // skip the long-pause check
                    return true;
                }
            }
        }
        return false;
    }

    private void checkLongPause() {
        // Runs at most once per ride: if the last point is more than 7,200,000 ms (2 hours) old,
        // e.g. 3 hours gives 10,800,000 ms, a RECORDING state is cancelled first, then
        // farLongPauseResume is called and the distance check is marked done.
        if (!rideInfo.didDurationCheck && statsCalculator != null
            && statsCalculator.lastTime != null
            && stateMachine.getCurrentState() != RecordingStateChecks.STOPPED) {
            rideInfo.didDurationCheck = true;
            // check for long-pause
            // 2 hours since last point was record
            if (System.currentTimeMillis() - statsCalculator.lastTime
                > 7200L * 1000) {
                Logger2.d("LongPauseEvent");
                if (stateMachine.getCurrentState() == RecordingStateChecks.RECORDING) stateMachine.cancel();
                stateMachine.farLongPauseResume();

                // skip the distance check as well
                rideInfo.didDistanceCheck = true;
            }
        }
    }

    private void releaseWakeLock() {
        // Dropping the reference makes the next acquireWakeLock create a fresh lock.
        if (powerWakeLock != null && powerWakeLock.isHeld()) {
            powerWakeLock.release();
            powerWakeLock = null;
        }
    }

    private void onNavigationResolved(TrouteLocalId id, Troute troute, TrouteFull detail) {
        Logger2.d("requestNavigation");
        // A loaded route is applied only if it has detail and is still the one requested in
        // rideInfo; a late result for a replaced route clears navigation instead.
        if (detail != null && id.equals(rideInfo.navigationLId))
            setNavigation(troute, detail);
        else // pulled a trip that's not the one anymore
            setNavigation(null, null);
    }

    /**
     * Moves the state machine on, depending on the current state
     */
    private void applyRecordingState() {
        // RECORDING is cancelled and reopened, RESUMING is finished, STOPPED is left as is, and
        // every other state is paused.
        if (stateMachine.getCurrentState() == RecordingStateChecks.RECORDING) {
            stateMachine.cancel();
            stateMachine.openRide();
        }
        else if (stateMachine.getCurrentState() == RecordingStateChecks.RESUMING) {
            stateMachine.finishRecording();
        }
        else if (stateMachine.getCurrentState() != RecordingStateChecks.STOPPED) {
            stateMachine.pause();
        }
    }

    private void scheduleResume(long delayMillis) {
        if (handler != null) {
            // maybe something was scheduled earlier
            handler.removeMessages(MSG_RESUME);
            handler.sendEmptyMessageDelayed(MSG_RESUME, delayMillis);
        }
    }
    
    private void setNavigation(Troute troute, TrouteFull detail) {
        // Clearing lastRequest stops new NavJobs from chaining from the old route; the old manager
        // is stopped 100 ms later through NavigationCloser, and a new one is built by a posted
        // NavigationStarter.
        lastRequest = null;
        handler.postDelayed(new NavigationCloser(navigationManager), 100);
        navigationManager = null;

        if (detail != null)
            handler.post(new NavigationStarter(troute, detail));
        else {
            // With no route, the display page is reapplied and stats and a trip update are sent
            // directly so listeners see navigation gone.
            if (displayPublisher != null)
                displayPublisher.reapplyPage();
            sendStats();
            requestTripUpdate();
        }
    }

    private void shutdown() {
        // Called only from MessageHandler once the state machine reaches SHUTDOWN, just before the
        // looper quits.
        Logger2.d("Shutting down.");

        releaseWakeLock();
        service.resetBackend();

        for (Shutdownable listener : sensorListeners)
            listener.shutdown();
        sensorListeners = null;

        service.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(this);

        locationHelper.stop();

        if (locationSubscription != null) {
            // Cancelling the flow jobs stops further location callbacks after the looper has quit.
            locationSubscription.cancel(null);
        }
        if (pauseSubscription != null) {
            pauseSubscription.cancel(null);
        }

        dataSync.unRegister();

        if (sensorManager != null)
            sensorManager.unregisterListener(this);

        if (screenWakeLock != null && screenWakeLock.isHeld())
            screenWakeLock.release();

        if (autoPauseDetector != null)
            autoPauseDetector.reset();

        TTSHelper.Companion.unsubscribe(service);

        if (navigationManager != null) {
            navigationManager.stopEngines();
            navigationManager = null;
        }

        if (liveLogger != null)
            liveLogger.stop();

        if (batteryReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored.
            try {
                service.unregisterReceiver(batteryReceiver);
            } catch (IllegalArgumentException x) {
                // was not registered
            }

            // so that we don't try to re-unregister
            batteryReceiver = null;
        }

        // forget the playback source
        AppUtils.writeStringPref(RWApp.getApp(), "com.evdetor.mobile.settings.PLAYBACK_ID", null);
    }

    private void startup() {
        // Order matters: dataSync and the lists must exist before loadTrip and the configure
        // methods add to them, and the state is set before loadTrip sends the first stats; queued
        // messages only run once run enters Looper.loop.
        dataSync = new MyDataSync();
        dataSync.register("com.evdetor.mobile.lib.metrics.NAV_AND_STATS");

        sensorListeners = new ArrayList<>(10);
        stateListeners = new ArrayList<>(10);
        requestListeners = new ArrayList<>(10);
        statsListeners = new ArrayList<>(10);
        recordingSensors = new ArrayList<>(4);

        stateMachine.setCurrentState(startState);

        loadTrip();

        String playbackId = AppUtils.readStringPref(RWApp.getApp(),
                "com.evdetor.mobile.settings.PLAYBACK_ID", null);
        LocationHelper.LocationSource source = null;
        // A stored playback id replays that ride through RideLocationHelper; an unparsable id is
        // logged and the default source (null) is used, and test runs use TestLocationHelper.
        if (playbackId != null) {
            TrouteLocalId id = TrouteLocalId.Companion.make(playbackId);
            if (id != null) {
                source = new RideLocationHelper(id, mainHandler);
            } else {
                Logger2.i("startup: invalid stored playback id: '%s'", playbackId);
            }
        } else if (RWAppHelper.getInstance().isRunningTests()) {
            source = new TestLocationHelper(service);
        }

        locationHelper = new LocationHelper(service, source);

        // Created after loadTrip, so the detector reset inside loadTrip is skipped during startup.
        autoPauseDetector = new AutoPauseDetector(RWApp.getApp());

        SharedPreferences prefs = AppUtils.getSharedPrefs(RWApp.getApp());
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Preferences are read before the configure methods, which depend on them.
        readPreferences(prefs);
        configureAntAndRadar(prefs);
        configureElevation(prefs);
        addAnnouncers();
        configureProximity(prefs);

        // listen for future battery updates
        IntentFilter bfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        service.registerReceiver(batteryReceiver, bfilter);

        // essentials, things not included in preferences
        sensorListeners.add(new CueAnnouncer(service));

        // The interval announcer needs both state changes and shutdown.
        FixedIntervalAnnouncer ivalAnn = new FixedIntervalAnnouncer(service);
        stateListeners.add(ivalAnn);
        sensorListeners.add(ivalAnn);

        TTSHelper.Companion.subscribe(service);

        acquireWakeLock();

        // main timer
        handler.sendEmptyMessage(MSG_START_STOP);
        LocationLoggerThread thiz = this;

        // Both flows are observed with the logger handler; the returned jobs are kept so shutdown
        // can cancel them.
        locationSubscription = KotlinUtilsKt.observeOnHandler(this.locationHelper.getLocationFlowState(), service, handler,
                location -> thiz.onLocationUpdate(location));

        pauseSubscription = KotlinUtilsKt.observeOnHandler(this.locationHelper.getGpsUnusableFlowState(), service, handler,
                isUnusable -> thiz.onBadLocation(isUnusable));
    }

    void cancelStop() {
        // Withdraws a stop scheduled by sendStop that has not run yet.
        Logger2.d("cancelStop");

        if (handler != null) {
            handler.removeMessages(MSG_STOP_SELF);
        }
    }

    void loadTrip() {
        // If no ride info loads, the method returns early and no stats calculator is created.
        rideInfo = RideInfo.Companion.load();

        if (rideInfo == null) {
            Logger2.i("Failed to load trip info!");
            return;
        }

        // A new ride starts unmuted.
        if (rideInfo.isNew())
            AppUtils.writeBooleanPrefApp("com.evdetor.mobile.settings.MUTE", false);

        if (rideInfo.navigationLId != null) {
            // navigationLId is cleared before the call because requestNavigation returns early
            // when the id equals it; the call sets it back and loads the route.
            TrouteLocalId routeId = rideInfo.navigationLId;

            // clear it until we know it loaded
            rideInfo.navigationLId = null;
            // pre-load the route
            requestNavigation(routeId);
        }

        // A stored live-logging status of 1 turns live logging back on for this ride.
        if (AppUtils.readIntPref(service, "com.evdetor.mobile.settings.LIVE_LOGGING_STATUS", 0) == 1) {
            setLiveLogging(true);
        }

        // The previous calculator is removed and shut down so a reload leaves exactly one in
        // sensorListeners.
        if (statsCalculator != null) {
            sensorListeners.remove(statsCalculator);
            statsCalculator.shutdown();
        }

        statsCalculator = new RideStatsCalculator(rideInfo.tripId, rideInfo.wheelCircumference,
            true);
        sensorListeners.add(statsCalculator);

        if (autoPauseDetector != null)
            autoPauseDetector.reset();
        // Streaming is started and the first stats are sent once the new calculator is in place.
        service.startLiveStreaming();
        sendStats();
    }

    /**
     * Asks the logger thread to broadcast the stats again.
     */
    void rebroadcast() {
        // Only posts a message, so it can be called from outside the logger thread.
        Logger2.d("rebroadcast");

        if (handler != null) {
            handler.sendEmptyMessage(MSG_SEND_STATS);
        } else
            Logger2.d("loggerThread, handler is NULL?");
    }

    void requestNavigation(TrouteLocalId routeId) {
        // A null id, or a local id with no stored route, clears navigation; a known route is
        // loaded offline keyed by its id string and comes back through onRequestOk(TrouteLoad).
        Logger2.d("requestNavigation: %s", routeId);

        // Avoid loading the same route twice.
        if (routeId != null && routeId.equals(rideInfo.navigationLId))
            return;

        // Set before loading so onNavigationResolved can tell whether the result is still the
        // current request.
        rideInfo.navigationLId = routeId;

        Troute route = null;
        if (routeId != null) {
            route = TrouteDao.findById(routeId);
            if (route != null) {
                dataSync.doRequest(new TrouteLoad(route)
                    .setOffline(true).setKey(routeId.getValue()));
            } else {
                Logger2.i("requestNavigation: trip with localId %s does not exist", routeId);
            }
        }
        if (route == null) {
            // nothing to navigate
            setNavigation(null, null);
        }
    }

    void sendCommand(LoggingStateCommand command) {
        // Cancel finishes a RESUMING ride and otherwise cancels and reopens; FinishRecording
        // cancels and reopens a RECORDING ride and otherwise finishes; Pause uses
        // applyRecordingState.
        Logger2.d("sendCommand: %s", command.name());

        switch (command) {
            case Cancel:
                if (stateMachine.getCurrentState() == RecordingStateChecks.RESUMING) {
                    stateMachine.finishRecording();
                } else {
                    stateMachine.cancel();
                    stateMachine.openRide();
                }
                break;

            case FinishRecording:
                if (stateMachine.getCurrentState() == RecordingStateChecks.RECORDING) {
                    stateMachine.cancel();
                    stateMachine.openRide();
                }
                else {
                    stateMachine.finishRecording();
                }
                break;

            case Pause:
                applyRecordingState();
                break;

            case Resume:
                stateMachine.resume();
                break;

            case Shutdown:
                stateMachine.shutdown();
                break;
        }
    }

    void sendStop(long delayMillis) {
        // The stop runs later on the logger thread as MSG_STOP_SELF, which calls
        // stateMachine.shutdown; cancelStop can withdraw it and sendStopNow uses a zero delay.
        Logger2.d("sendStop %d", delayMillis);
        if (handler != null) {
            // the stop itself happens later on the logger thread
            handler.sendEmptyMessageDelayed(MSG_STOP_SELF, delayMillis);
        }
    }

    void setLiveLogging(boolean liveLogging) {
        // An existing logger is replaced when live logging is turned off or when it holds a
        // different RideInfo object, compared by reference, so a reloaded ride gets a new logger.
        if (liveLogger != null && (!liveLogging
            || liveLogger.getInfo() != rideInfo)) {
            liveLogger.listenPhoneState(true);

            stateListeners.remove(liveLogger);
            liveLogger.stop();
            liveLogger = null;
        }
        // Only one live logger exists at a time, and it joins the state listeners to follow
        // pauses.
        if (liveLogging && liveLogger == null) {
            liveLogger = new LiveLogger(rideInfo, this);
            stateListeners.add(liveLogger);
        }
        // The trip metadata records that live logging was used.
        if (liveLogging) {
            rideInfo.tripMetadata.getDidLiveLog().setValue("true");
        }
    }

    void sendStopNow() {
        sendStop(0);
    }

    @Override
    public void reset() {
        // The reset, stopTimer and startPauseTimer callbacks from the state machine only reset the
        // detector or schedule a resume.
        if (autoPauseDetector != null)
            autoPauseDetector.reset();
    }

    @Override
    public void startTimer(long duration) {
        // Restarts the no-GPS timeout: removing the pending one means only the latest counts, e.g.
        // 30 s posts MSG_SEND_NOGPS after 30,000 ms, which calls stateMachine.noGps.
        handler.removeMessages(MSG_SEND_NOGPS);
        handler.sendEmptyMessageDelayed(MSG_SEND_NOGPS, duration * 1000);
    }

    @Override
    public boolean isPaused() {
        boolean isPaused = stateMachine.getCurrentState() != RecordingStateChecks.LONG_PAUSED;
        if (isPaused)
            stateMachine.resume();
        else
        {
            // stop after 120 sec
            sendStop(120000);
            applyRecordingState();
        }
        return isPaused;
    }

    @Override
    public boolean hasGpsFix() {
        Location location = locationHelper.getLocation();
        return location != null && checkDistanceJump(
            new LatLng(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void stopTimer() {
        if (autoPauseDetector != null)
            autoPauseDetector.reset();
    }

    /* ===== SensorEventListener interface ===== */

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Pressure and proximity are the only sensors this listener is registered for.
        Sensor sensor = event.sensor;

        switch (sensor.getType()) {
        case Sensor.TYPE_PRESSURE: {
            // Pressure is only registered when elevationCalculator was created, so it is set here;
            // the current fix goes along with the reading.
            elevationCalculator.onPressureChanged(event, locationHelper.getLocation());
            break;
        }

        case Sensor.TYPE_PROXIMITY: {
            // A reading below the sensor's maximum range counts as something near, e.g. 0.0 with a
            // maximum of 5.0 turns the screen on for 1000 ms, after which the timed lock releases
            // itself.
            float proximity = sensor.getMaximumRange();
            Logger2.d("onSensorChanged: prox %f (max %f)", event.values[0], proximity);
            if (event.values[0] < proximity) {
                // something is near the sensor, hold the screen awake for a second
                if (screenWakeLock != null && !screenWakeLock.isHeld()) {
                    screenWakeLock.acquire(1000);
                }
            }
            break;
        }
        }
    }

    /* ===== OnSharedPreferenceChangeListener ===== */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Called on the UI thread: the change is applied on the logger thread, which owns the listeners and state.
        handler.post(() -> {
            // Every preference change rereads all values, but the Bluetooth, display and radar
            // setup is redone only for the three keys that affect it.
            readPreferences(preferences);

            if ("com.evdetor.mobile.settings.RFLKT".equals(key)
                || "com.evdetor.mobile.settings.GARMIN_RADAR".equals(key)
                || service.getString(R.string.pref_enable_bluetooth_key).equals(key)) {
                configureAntAndRadar(preferences);
            }
        });
    }

    /* ===== INTERFACE PROPERTY LISTENER ===== */

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // State transitions from the state machine arrive here with the old and new state.
        RecordMapContext.RecordMapState previousState = (RecordMapContext.RecordMapState) event.getOldValue();
        RecordMapContext.RecordMapState newState = (RecordMapContext.RecordMapState) event.getNewValue();

        // notify service
        service.notifyStateChanged(newState, previousState);

        // notify listeners
        for (StateListener listener : stateListeners)
            listener.onPausedChanged(RecordingStateChecks.isPaused(newState));
        
        // On STOPPED the ride's distance and elevation gain are saved to the database.
        if (newState == RecordingStateChecks.STOPPED) {
            if (statsCalculator != null) {
                IntervalCalculator intervals = statsCalculator.intervals;
                TrouteDao.updateDistanceAndGain(rideInfo.tripId,
                        intervals.getDistance(), intervals.getElevationGain());
            }
        }
        
        if (newState == RecordingStateChecks.RESUMING) {
            // didDistanceCheck is set by checkDistanceJump or by checkLongPause, and picks
            // FarResume over LongResume.
            if (rideInfo.didDistanceCheck)
                dataSync.doRequest(new RideEventRequest(RideEventRequest.RideEvent.FarResume));
            else
                dataSync.doRequest(new RideEventRequest(RideEventRequest.RideEvent.LongResume));
        }

        if (newState == RecordingStateChecks.AUTO_PAUSED) {
            // When auto-pause was entered by something other than the detector, the detector
            // starts from the last stored location.
            if (!autoPauseDetector.paused)
                autoPauseDetector.startWith(lastLocation);
        }

        // spoken output of poor gps
        if (newState == RecordingStateChecks.POOR_GPS) {
            // Poor GPS logs the location state and, if the preference allows, plays a spoken
            // warning.
            locationHelper.logState();

            // play poor gps tone
            if (notifyPoorGps)
                SpeechEventJob.Companion.enqueue(SpeechTone.Klaxon, "Poor GPS Signal.");
        }

        // Save recording status in shared prefs
        AppUtils.writeBooleanPref(RWAppHelper.getInstance(), "com.evdetor.mobile.settings.IS_RECORDING",
            RecordingStateChecks.isRecording(newState));
    }

    /**
     * Null when no route is being navigated.
     */
    public NavigationManager getNavigation() {
        return navigationManager;
    }

    /* ===== RUN LOOP ===== */

    @Override
    public void run() {
        setName("LoggerThread");
        // Looper.prepare must come before creating the handlers, which bind to this thread's
        // looper; Looper.loop blocks until MessageHandler quits it.
        Looper.prepare();
        handler = new MessageHandler(this);
        mainHandler = new Handler(Looper.myLooper());

        startup();
        started = true;

        Looper.loop();
        service.stopLoggingService();
    }

    @Override
    public boolean isStationary() {
        // The stationary answer follows the auto-pause preference.
        return autoPauseEnabled;
    }

    @Override
    public void onStatusChanged(String serviceClass) {
        // Both BLE status callbacks add the given string to the trip's BLE device list when
        // metadata exists.
        if (rideInfo.tripMetadata != null)
            rideInfo.tripMetadata.getBleDevices().setAdd(serviceClass);
    }

    @Override
    public void showSensorName(String status) {
        if (rideInfo.tripMetadata != null)
            rideInfo.tripMetadata.getBleDevices().setAdd(status);
    }

    @Override
    public void saveRide() {
    }

    @Override
    public void startPauseTimer(int delaySeconds) {
        // The delay is given in seconds and scheduled in milliseconds.
        scheduleResume(delaySeconds * 1000);
    }

    void requestShutdown() {
        // Only moves the state machine to SHUTDOWN; the teardown itself happens when
        // MessageHandler next handles a message.
        stateMachine.shutdown();
    }

    /**
     * SensorEventListener: does nothing.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }

    /**
     * Record a point: ticks the Bluetooth sensors and, while recording, stores
     * the current location and sensor data for the trip.
     */
    private void recordPoint() {
        // Called on each timer tick by MessageHandler.
        Location location;

        // for sensors that don't report continuously
        if (bluetoothSensors != null) {
            // Ticked on every timer pass, whether or not the ride is recording.
            bluetoothSensors.tick();
        }

        if (RecordingStateChecks.isRecording(stateMachine.getCurrentState())) {

            location = locationHelper.getLocation();

            // With an unknown circumference, the connected BLE device's value is adopted, saved
            // and passed to the stats calculator.
            if (rideInfo.wheelCircumference < 0) {
                BlueDev d = bluetoothSensors != null ? bluetoothSensors.getConnectedDevice() : null;
                if (d != null) {
                    rideInfo.wheelCircumference = d.circ;
                    TrouteDao.updateCircumference(rideInfo.tripId, rideInfo.wheelCircumference);
                    if (statsCalculator != null) {
                        statsCalculator.setWheelCircumference(rideInfo.wheelCircumference);
                    }
                }
            }

            // A location identical to the last stored one is passed as null, so the point keeps
            // only sensor data and the paused flag; stats are sent only when a row was added.
            Uri addedRow = TrackPointStore.logPoint(rideInfo.tripId,
                location == lastLocation ? null : location,
                recordingSensors, autoPauseDetector.paused);

            if (liveLogger != null)
                liveLogger.requestUpdateIfDue();

            if (addedRow != null)
                sendStats();

            // Updated only while recording, which is what handleLocation throttles against.
            lastLocation = location;
        }
    }
}
