/*
 * Base for foreground sync services that page through remote items for the current account, one
 * request per batch, and then save a last sync time for each account. onStartCommand starts the
 * first request from a date one hour before the saved time. Each successful batch queues the next
 * using the last remote id until no more remain, while an error or a lost account ends the sync.
 * Bound clients get start, progress and end callbacks through SyncBinder, and the ongoing
 * notification shows only while no client is bound. Subclasses supply the request, notification
 * id, title and preference key.
 */
package com.evdetor.mobile.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.main.RWAppHelper;
import app.resources2.AppUtils;
import app.resources2.DateFormats;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.activity.BaseHomeActivity;
import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.core.async.jobs.RWAsyncJob;
import com.evdetor.mobile.lib.jobs.net.sync.TrouteSyncRequest;
import com.evdetor.mobile.lib.model.Account;
import com.evdetor.mobile.output.RWNotification;

import logging.Logger2;

import java.util.Date;
import java.util.LinkedList;

import nl.snp.mobile.R;

public abstract class TrouteSyncService extends Service {
	
	public class SyncBinder extends Binder {
		public void addListener(SyncListener listener) {
            // Before onCreate creates the list, the listener is only told that a sync is starting
            // and is not kept.
            if (listeners != null) {
                listeners.remove(listener);
                listeners.add(listener);
                // Sends the new listener the current progress.
                updateProgress();
            } else {
                listener.onSyncStart();
            }
		}
		
		public void removeListener(SyncListener listener) {
            if (listeners != null) {
                listeners.remove(listener);
            }
		}
	}
	
	public interface SyncListener {
		void onSyncStart();
		void onSyncEnd();
		void onProgress(int progress);
	}
	
	private class MyDataSync extends AsyncRequestHandler {
		public void onRequestError(TrouteSyncRequest syncRequest) {
			syncing = false;
			notifySyncEnd();
			stopForeground(true);
			stopSelf();
		}

		public void onRequestOk(TrouteSyncRequest syncRequest) {
			// The first batch size fixes the total; later batches only update remainingItems.
			if (totalItems == -1) {
				totalItems = syncRequest.getBatchSize();
			}

			hasMore = syncRequest.isChanged();
			remainingItems = syncRequest.getBatchSize();
			// hasMore() drives paging, while the hasMore field, taken from isChanged(), only
			// decides in onDestroy whether OfflineSyncService starts.
			if (syncRequest.hasMore()) {
				updateProgress();
				if (Account.get().getHasAccount()) {
					doRequest(createSyncJob(lastSyncDate,
                            syncRequest.getLastRemoteId(),
                            Account.get().getId()));
				} else {
					syncing = false;
					notifySyncEnd();
					stopForeground(true);
					stopSelf();
				}
			} else {
				syncing = false;
				notifySyncEnd();
				// Saved only after the final batch and keyed by the account id, so an error keeps
				// the old time and the next run repeats the same window.
				AppUtils.writeLongPref(RWAppHelper.getInstance(), getLastSyncKey()
                        + Account.get().getId(), System.currentTimeMillis());
				stopForeground(true);
				stopSelf();
			}
		}
	}

	private LinkedList<SyncListener> listeners;

	private MyDataSync dataSync;

	/**
	 * Stays -1 until the first batch reports its size.
	 */
	private int totalItems = -1;
	private int remainingItems;
	private boolean syncing = false;
	protected boolean hasMore;
	private String lastSyncDate;
	/**
	 * True while a client is bound; updateProgress then posts no notification.
	 */
	private boolean foreground = false;
	private SyncBinder binder = new SyncBinder();

	// Keys here are suffixed with an account id.
	protected abstract String getLastSyncKey();

	protected abstract int getNotificationId();
	protected abstract String getNotificationTitle();

	protected abstract RWAsyncJob createSyncJob(String syncDate, String lastRemoteId, String accountId);

	private void notifySyncStart() {
		for (SyncListener listener : listeners) {
			listener.onSyncStart();
		}
	}

	private void notifySyncEnd() {
		for (SyncListener listener : listeners) {
			listener.onSyncEnd();
		}
	}

	private void updateProgress() {
		// An empty first batch would divide by zero here, so nothing is reported.
		if (totalItems == 0) return;
		// Example: a total of 40 with 10 remaining gives (40 - 10) * 100 / 40 = 75.
		int progress = (totalItems - remainingItems) * 100 / totalItems;
		for (SyncListener listener : listeners) {
			// Before the first batch the total is -1, so listeners get no progress yet.
			if (totalItems > 0) listener.onProgress(progress);
		}
		if (!foreground) {
			showForegroundNotification();
		}
	}

	private void showForegroundNotification() {
		// An unknown or empty total gives 0. A progress of 0 shows an indeterminate bar.
		int progress = totalItems <= 0 ? 0 : (totalItems - remainingItems) * 100 / totalItems;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, RWNotification.Channels.Sync.id)
				.setSmallIcon(R.drawable.notification)
				.setContentTitle(getNotificationTitle())
				.setOngoing(true)
				.setProgress(100, progress, progress == 0);

		Intent notificationIntent = AppUtils.newActivityIntent(BaseHomeActivity.HomeNavigator.getTargetClass());
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent but gives it this intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setContentIntent(contentIntent);
		startForeground(getNotificationId(), builder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		foreground = true;
		// Binding removes the foreground notification; onUnbind shows it again if a sync is still
		// running.
		stopForeground(true);
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		listeners = new LinkedList<>();
		dataSync = new MyDataSync();
		dataSync.register(getClass().getName());
	}

	@Override
	public void onDestroy() {
		if (dataSync != null) dataSync.unRegister(true, false);
		// Starts OfflineSyncService when the last batch was reported as changed.
		if (hasMore) OfflineSyncService.Companion.startIfNeeded(this);
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		foreground = true;
        stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sync runs only with an account and while RWAppHelper.getInstance().isOffline() is false. Otherwise the
		// service stops at once.
		if (Account.get().getHasAccount() && !RWAppHelper.getInstance().isOffline()) {
			// A repeated start while syncing is ignored, so only one request chain runs.
			if (!syncing) {
				syncing = true;
                // One hour in milliseconds, which is also the default stored time, so an account
                // with no saved time syncs from the epoch: 3600000 - 3600000 = 0.
                long defaultSyncVersion = 1000L * 60L * 60L;
                defaultSyncVersion = AppUtils.readLongPref(RWAppHelper.getInstance(),
                        getLastSyncKey() + Account.get().getId(),
                        defaultSyncVersion);
				lastSyncDate = DateFormats.isoUtcDateTime.format(
						new Date(defaultSyncVersion - (1000L * 60L * 60L)));
				// With the total still -1, this only shows the notification, and only when no
				// client is bound; its progress is 0, so the bar is indeterminate.
				updateProgress();
				dataSync.doRequest(createSyncJob(lastSyncDate, null, Account.get().getId()));
			}
		} else {
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		foreground = false;
		if (syncing) {
			Logger2.debug("goingForeground");
			showForegroundNotification();
		}
		// Returning true sends a later bind through onRebind.
		return true;
	}
}
