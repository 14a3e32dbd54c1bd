/*
 * Syncs trips by plugging a TripsSyncRequest, its own notification id and title, and a
 * trips-specific last-sync preference key into the shared paging and notification flow of
 * TrouteSyncService.
 */
package com.evdetor.mobile.service;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

import app.sync.TripsSyncRequest;

import nl.snp.mobile.R;

public class TripsSyncService extends TrouteSyncService {

	@Override
	protected RWAsyncJob createSyncJob(String syncDate, String lastRemoteId, String accountId) {
		return new TripsSyncRequest(syncDate, lastRemoteId, accountId);
	}

	@Override
	protected int getNotificationId() {
		return 1339;
	}

	@Override
	protected String getNotificationTitle() {
		return getString(R.string.syncing_trips);
	}

	@Override
	protected String getLastSyncKey() {
		return "com.evdetor.mobile.settings.LAST_TRIP_SYNC";
	}

}
