package com.evdetor.mobile.view_models

import android.os.Binder
import android.os.IBinder
import com.evdetor.mobile.service.TrouteSyncService

/**
 * View model for viewing a list of Trips or Saved Routes
 *
 * Listens and responds to the cursor and progress of a sync job.
 *
 */
abstract class SyncingTrouteListViewModel: DBTrouteListViewModel() {
    //region Sync Service: Setup
    private val serviceCallbacks = object : TrouteSyncService.SyncListener {
        // Sync start and end flush the debouncer. Percent updates are throttled through
        // postProgress.
        override fun onSyncStart() = flushDebouncer()
        override fun onSyncEnd() = flushDebouncer()
        override fun onProgress(percent: Int) = postProgress(percent)
    }
    //endregion

    //region Sync Service: Bind
    override fun onServiceBound(service: IBinder): Binder {
        // This assumes serviceClass returns a SyncBinder, otherwise the cast throws. The same
        // listener object is added here and removed on unbind.
        return (service as TrouteSyncService.SyncBinder).also {
            it.addListener(serviceCallbacks)
        }
    }
    override fun onServiceUnbound(binder: Binder) {
        (binder as TrouteSyncService.SyncBinder).removeListener(serviceCallbacks)
    }
    //endregion
}
