/*
 * Runs location logging as a lifecycle-aware foreground service. It owns one LocationLoggerThread,
 * which is created on start and asked to shut down on destroy. Commands reach that thread through
 * a backend: IdleBackend until startLiveStreaming swaps in LiveStreamingBackend, and again after
 * resetBackend swaps it back. Registered listeners receive locations, the logger thread and
 * logging changes, while state changes go to LiveData and the notification. Binding decides
 * stopping: an unbind while idle asks the thread to stop, and a later bind cancels that. Control
 * broadcasts and new MediaStore images also feed in, the latter as a debounced live-log photo
 * sync.
 */
package com.evdetor.mobile.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.main.RWAppHelper;
import app.permission.MediaPermissionAction;
import app.resources2.AppUtils;
import app.storage.RecordMapContext;
import app.storage.RecordingStateChecks;
import app.track.ExtraKeys;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.lib.jobs.events.RWNavEngineEvent;
import com.evdetor.mobile.lib.model.RideInfo;
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId;
import com.evdetor.mobile.service.upload.UploadService;

import logging.Logger2;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import livelog.LiveLogSyncRequest;

import nl.snp.mobile.R;

import statemap.StateUndefinedException;

public class RWLoggingService extends LifecycleService {
	public class LocalBinder extends Binder {
		public RWLoggingService getService() {
			return RWLoggingService.this;
		}
	}
	private interface LoggingBackend {
		void sendCommand(LocationLoggerThread.LoggingStateCommand cmd);
		void setTripId(TrouteLocalId id);
		void setLiveStreaming(boolean value);
		RideInfo getRideInfo();
		boolean isLoggerActive();
	}
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span or
	 * once the service is collected.
	 */
	private static WeakReference<RWLoggingService> instance = null;

	/**
	 * True between a bind or rebind and the next unbind; on a pause, ControlReceiver stops the
	 * thread early only when no client is bound.
	 */
	private boolean bound = false;

	private boolean liveStreaming = false;
	/**
	 * Set by a configuration change and cleared by bind or rebind, so an unbind that follows a
	 * configuration change does not stop an idle logger.
	 */
	private boolean configChanged = false;
	private MyDataSync dataSync;
	private ControlReceiver controlReceiver;
	/**
	 * Every iteration and mutation synchronizes on the list itself; exceptions are caught for each
	 * listener, so one failing listener does not stop the rest.
	 */
	private final LinkedList<LocationLoggerListener> listeners = new LinkedList<>();
	private PhotoObserver photoObserver;
	private Handler handler;
	private long startTime;

	/**
	 * Commands, trip ids and ride queries all go through this; the idle default drops commands and
	 * reports no ride.
	 */
	private LoggingBackend backend = new IdleBackend();
	/**
	 * Holds null until the first notifyStateChanged.
	 */
	private MutableLiveData<StateChange> stateLiveData = new MutableLiveData<>(null);

	public LocationLoggerThread loggerThread;
	private LoggingNotifier notifier;

	private final LocalBinder binder = new LocalBinder();

	public static RWLoggingService getInstance() {
		return instance == null ? null : instance.get();
	}

	/**
	 * Builds a broadcast for ControlReceiver, where state 0 pauses, 2 re-announces navigation, 3
	 * clears the trip id and any other value is ignored.
	 */
	public static Intent buildStateIntent(int state) {
		return AppUtils.newPackageIntent()
				.setAction(ExtraKeys.ACTION_CONTROL) // for ControlReceiver
				.putExtra(ExtraKeys.EXTRA_STATE, state);
	}

	public static Intent getStartIntent() {
		return buildStateIntent(0);
	}

	/**
	 * A stop requested earlier, for example by onUnbind while idle, is cancelled here if the
	 * thread is still alive.
	 */
	private void markBound() {
		bound = true;
		if (loggerThread != null && loggerThread.isAlive()) {
			loggerThread.cancelStop();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// LifecycleService needs the super call to dispatch its lifecycle events.
		super.onBind(intent);

		Logger2.debug("onBind()");
		markBound();
		configChanged = false;
		return binder;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger2.debug("onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		configChanged = true;
	}

	@Override
	public void onCreate() {
		startTime = System.currentTimeMillis();
		Logger2.debug("onCreate()");
		super.onCreate();
		instance = new WeakReference<>(this);
		// Created on the thread running onCreate, so posted work such as the photo sync and the
		// notification refresh runs on that looper.
		handler = new Handler();
		dataSync = new MyDataSync();
		dataSync.register(RWLoggingService.class.getName());
		photoObserver = new PhotoObserver(handler);
		controlReceiver = new ControlReceiver();

		IntentFilter controlIntentFilter = new IntentFilter();
		controlIntentFilter.addAction(ExtraKeys.ACTION_CONTROL);
		registerReceiver(controlReceiver, controlIntentFilter);

		// Descendant notifications are on, so a change to any image URI under the external
		// collection triggers PhotoObserver.
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				photoObserver);

		notifier = new LoggingNotifier(this);
	}

	@Override
	public void onDestroy() {
		Logger2.debug("onDestroy()");
		// Cleared first, so getInstance stops returning this service while teardown runs.
		instance = null;
		unregisterReceiver(controlReceiver);
		// stopLogger does nothing when the thread is missing or has already finished.
		stopLogger();
		getContentResolver().unregisterContentObserver(photoObserver);
		dataSync.unRegister(true, false);
		Bundle b = new Bundle(1);
		// The duration is in milliseconds since onCreate and is sent as a string.
		b.putString("duration", String.valueOf((System.currentTimeMillis() - startTime)));
		RWApp.getApp().getAnalytics().logEvent("logging_shutdown", b);
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		Logger2.debug("onRebind");
		markBound();
		configChanged = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger2.debug("onStartCommand()");
		super.onStartCommand(intent, flags, startId);
        RecordMapContext.RecordMapState state;
		// The saved recording flag chooses RECORDING or IDLE as the default state.
		if (AppUtils.getBooleanPref(this, "com.evdetor.mobile.settings.IS_RECORDING", false)) {
			state = RecordingStateChecks.RECORDING;
		} else {
			state = RecordingStateChecks.IDLE;
		}
		// An EXTRA_STATE extra overrides the default and is used as an index into STATES, so it
		// must be a valid state code.
		if (intent != null && intent.hasExtra(ExtraKeys.EXTRA_STATE)) {
			state = RecordingStateChecks.STATES[intent.getIntExtra(ExtraKeys.EXTRA_STATE, RecordingStateChecks.IDLE.getCode())];
			Logger2.debug("intent state: %s", state.getName());
		}
		// startLogger ignores the state when a logger thread is already alive, so a repeated start
		// does not restart or re-seed logging.
		startLogger(state);
		notifier.startForegroundNotification();
		// Not sticky, so the system does not recreate the service after killing it;
		// PackageReplacedReceiver restarts it after an upgrade that happens while recording.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		boolean loggerAlive = loggerThread != null && loggerThread.isAlive();
		Logger2.debug("onUnbind: configChange %b, loggerAlive %b", configChanged, loggerAlive);
		bound = false;
		// An unbind stops only an idle logger; a recording one keeps running, and an undefined
		// state is treated as not idle.
		if (loggerAlive && !configChanged) {
			try {
				if (loggerThread.stateMachine.getCurrentState() == RecordingStateChecks.IDLE) {
					loggerThread.sendStopNow();
				}
			} catch (StateUndefinedException ignored) {}
		}
		// Returning true makes the system call onRebind for the next client, which then runs
		// markBound.
		return true;
	}

	@SuppressLint("MissingPermission")
    public void schedulePhotoScan() {
		Logger2.debug("maybeStartPhotoQueryJob");

		final boolean isEnabled = AppUtils.getBooleanPrefRes(R.string.pref_live_logging_sync_photos_key, R.bool.pref_live_logging_sync_photos_default);
		final boolean hasPerm = MediaPermissionAction.Companion.isAllGranted();

		// No scan is scheduled without a logger thread that has both ride info and a live logger,
		// or when photo sync is off or media permission is missing.
		if (loggerThread == null || loggerThread.rideInfo == null || loggerThread.liveLogger == null || !isEnabled || !hasPerm) {
			return;
		}
		// If we think we're recording, schedule a query to actually see if we should.
		// Kill pending jobs, this delay includes some debouncing.
		handler.removeCallbacksAndMessages(RWLoggingService.this);
        handler.postAtTime(RWLoggingService.this::requestPhotoSync, RWLoggingService.this,
                SystemClock.uptimeMillis() + 10000);
    }

	private void requestPhotoSync() {
		final RideInfo rideInfo = loggerThread == null ? null : loggerThread.rideInfo;
		// If the dataSync is busy or the ride has ended don't start a request
		if (rideInfo != null && !dataSync.hasRequests()) {
			dataSync.doRequest(
					new LiveLogSyncRequest(
							rideInfo.tripId,
							rideInfo.remoteTripId,
							false
					)
			);
		}
	}

	public void addListener(LocationLoggerListener listener) {
		Logger2.debug("addListener");
		synchronized (listeners) {
			// Removing before adding prevents duplicates and moves a re-added listener to the end.
			listeners.remove(listener);
			listeners.add(listener);
		}
		// A listener added after live streaming has started still gets the current logger thread.
		if (liveStreaming) {
			listener.onLoggerThread(loggerThread);
		}
		if (loggerThread != null && loggerThread.isAlive()) {
			// Asks the running thread to resend its current state, so the new listener catches up.
			loggerThread.rebroadcast();
		}
	}

	public void removeListener(LocationLoggerListener listener) {
		Logger2.debug("removeListener");
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void setLiveStreaming(boolean value) {
		// The idle backend ignores the value, but listeners are notified either way.
		backend.setLiveStreaming(value);

		synchronized (listeners) {
			for (LocationLoggerListener listener : listeners) {
				try {
					listener.onLoggingChanged(value);
				} catch (Exception ex) {
					Logger2.error(ex);
				}
			}
		}
	}

	public LiveData<StateChange> getStateLiveData() {
		return stateLiveData;
	}

	void notifyStateChanged(RecordMapContext.RecordMapState newState, RecordMapContext.RecordMapState oldState) {
		// postValue works from any thread and delivers on the main thread, where only the latest
		// pending value is kept.
		stateLiveData.postValue(new StateChange(newState, oldState));
		notifier.setLoggingState(newState);
	}

	void dispatchLocation(Location loc) {
		synchronized (listeners) {
			for (LocationLoggerListener l : listeners) {
				try {
					l.onLocation(loc);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	void startLiveStreaming() {
		liveStreaming = true;
		// The backend keeps the thread captured here; a thread created later by startLogger is not
		// seen until this runs again.
		backend = new LiveStreamingBackend(loggerThread);

		synchronized (listeners) {
			for (LocationLoggerListener listener : listeners) {
				try {
					listener.onLoggerThread(loggerThread);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	void resetBackend() {
		backend = new IdleBackend();
		// Posted to the handler, so the notification change runs on its looper.
		handler.post(this::refreshNotification);
	}

	public RideInfo getRideInfo() {
		return backend.getRideInfo();
	}

	public boolean isLoggerActive() {
		return backend.isLoggerActive();
	}

	public void setTripId(TrouteLocalId tripId) {
		backend.setTripId(tripId);
	}

	public void setStateByOrdinal(int ordinal) {
		// The ordinal must index LoggingStateCommand.values().
		backend.sendCommand(LocationLoggerThread.LoggingStateCommand.values()[ordinal]);
	}

	public void sendCommand(LocationLoggerThread.LoggingStateCommand cmd) {
		backend.sendCommand(cmd);
	}

	private void startLogger(RecordMapContext.RecordMapState state) {
		// A dead or missing thread is replaced; a live one is kept, since a Thread can only be
		// started once.
		if (loggerThread == null || !loggerThread.isAlive()) {
			loggerThread = new LocationLoggerThread(this, state);
			loggerThread.start();
		}
	}

	private void stopLogger() {
		if (loggerThread != null && loggerThread.isAlive()) {
			loggerThread.requestShutdown();
		}
	}

	public TrouteLocalId getTripId() {
		// This and the two getters below return null when there is no logger thread or no ride
		// info.
		if (loggerThread != null && loggerThread.rideInfo != null) {
			return loggerThread.rideInfo.tripId;
		} else {
			return null;
		}
	}

	public TrouteLocalId getNavigationTripId() {
		if (loggerThread != null && loggerThread.rideInfo != null) {
			return loggerThread.rideInfo.navigationLId;
		} else {
			return null;
		}
	}

	public String getRemotePrivacyCode() {
		if (loggerThread != null && loggerThread.rideInfo != null) {
			return loggerThread.rideInfo.remoteTripPrivacyCode;
		} else {
			return null;
		}
	}

	class ControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches no case and is ignored.
			final int extraState = intent.getIntExtra(ExtraKeys.EXTRA_STATE, -1);
			switch (extraState) {
				case 0:
					Logger2.debug("PAUSE from broadcast.");
                    backend.sendCommand(LocationLoggerThread.LoggingStateCommand.Pause);
					// The thread is asked to stop right away only when no client is bound.
					if (loggerThread != null && loggerThread.isAlive() && !bound) {
						// try to preemptively stop the state machine
						loggerThread.sendStopNow();
					}
					break;
				case 3:
					backend.setTripId(null);
					break;
				case 2:
					new RWNavEngineEvent(RWNavEngineEvent.NavEngineEvent.ReAnnounce).setTag("com.evdetor.mobile.lib.metrics.NAV_AND_STATS").enqueue();
					break;
			}
		}
	}

	class MyDataSync extends AsyncRequestHandler {
		public void onRequestOk(LiveLogSyncRequest request) {
			// Runs after a live-log sync request succeeds; uploads start only while the live
			// logger exists and photo sync is still enabled.
			if (loggerThread.liveLogger != null) {
				final boolean isEnabled = AppUtils.getBooleanPrefRes(R.string.pref_live_logging_sync_photos_key, R.bool.pref_live_logging_sync_photos_default);
				if (isEnabled) {
					Logger2.debug("Initiating Upload for " + request.tripId + " LiveLogged photos.");
					UploadService.startService(RWLoggingService.this);
				}
			}
		}
	}

    private static class LiveStreamingBackend implements LoggingBackend {
        LocationLoggerThread logger;
        LiveStreamingBackend(LocationLoggerThread thread) { logger = thread; }
        @Override public void setLiveStreaming(boolean value) {
            Logger2.debug("setLiveStreaming: %b", value);
            // LIVE_LOGGING_STATUS stores 1 for on and 2 for off.
            AppUtils.writeIntPref(RWAppHelper.getInstance(), "com.evdetor.mobile.settings.LIVE_LOGGING_STATUS", value ? 1 : 2);
            logger.setLiveLogging(value);
        }
        @Override public void sendCommand(LocationLoggerThread.LoggingStateCommand cmd) { logger.sendCommand(cmd); }
        @Override public void setTripId(TrouteLocalId tripId) { logger.requestNavigation(tripId); }
        @Override public RideInfo getRideInfo() { return logger.rideInfo; }
        /**
         * Active means the thread currently has a live logger.
         */
        @Override public boolean isLoggerActive() { return logger.liveLogger != null; }
    }

    /**
     * Used until live streaming starts: every command is a no-op, and queries report no ride and
     * not active.
     */
    private static class IdleBackend implements LoggingBackend {
        @Override public void setLiveStreaming(boolean value) {}
        @Override public void sendCommand(LocationLoggerThread.LoggingStateCommand cmd) {}
        @Override public void setTripId(TrouteLocalId tripId) {}
        @Override public RideInfo getRideInfo() { return null; }
        @Override public boolean isLoggerActive() { return false; }
    }

    void stopLoggingService() {
		stopSelf();
	}

	private void refreshNotification() {
		// Runs after the backend resets to idle and removes the foreground notification.
		notifier.stopForegroundNotification();
	}

	private class PhotoObserver extends ContentObserver {
		PhotoObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Changes flagged as self changes are ignored.
			if (!selfChange) {
				// Debounce this up to ten seconds since we might get a high volume of requests.
				Logger2.debug("New photo detected, performing scan.");
				schedulePhotoScan();
			}
		}
	}
}
