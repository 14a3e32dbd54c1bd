/*
 * Syncs routes by plugging a RoutesSyncRequest, its own notification id and title, and a
 * routes-specific last-sync preference key into the shared paging and notification flow of
 * TrouteSyncService.
 */
package com.evdetor.mobile.service;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

import app.sync.RoutesSyncRequest;

import nl.snp.mobile.R;

public class RoutesSyncService extends TrouteSyncService {

	@Override
	protected RWAsyncJob createSyncJob(String syncDate, String lastRemoteId, String accountId) {
		return new RoutesSyncRequest(syncDate, lastRemoteId, accountId);
	}

	@Override
	protected int getNotificationId() {
		return 1341;
	}

	@Override
	protected String getNotificationTitle() {
		return getString(R.string.syncing_routes);
	}

	@Override
	protected String getLastSyncKey() {
		return "com.evdetor.mobile.settings.LAST_RROUTE_SYNC";
	}

}
