/*
 * Backs the offline troute list: it queries kept troutes, checks cached ones against the server
 * and links OfflineSyncService state to LiveData. checkForUpdates runs checkTroutesForUpdates on
 * the IO dispatcher, one job at a time, and posts UpdateStatus events. onServiceBound attaches
 * syncCallbacks to the SyncBinder, which update syncing, offlineTasks and progress;
 * onServiceUnbound detaches them. loadAllIds posts the local ids of the current query. Status and
 * id results are wrapped in SingleEvent.
 */
package com.evdetor.mobile.view_models

import android.os.Binder
import android.os.IBinder

import androidx.lifecycle.viewModelScope

import app.cache.troute.TrouteCacheFiles
import app.cursor.SafeCursor
import app.database.TrouteDao
import app.main.RWAppHelper

import com.evdetor.mobile.lib.jobs.net.troutes.TrouteCheckupRequest
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.troutes.TrouteCursorIterator
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.util.MutableValueLiveData
import com.evdetor.mobile.lib.util.ValueLiveData
import com.evdetor.mobile.service.OfflineSyncService
import com.evdetor.mobile.service.OfflineSyncService.SyncBinder
import com.evdetor.mobile.service.OfflineSyncService.SyncListener
import com.evdetor.mobile.service.offline_task.OfflineTask.TaskStatusInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import base.AppDispatchers

import logging.Logger2

class DBOfflineViewModel : DBTrouteListViewModel() {
    private val loadedIds = MutableValueLiveData <SingleEvent<List<TrouteLocalId>>?> (null)
    private val updateStatus = MutableValueLiveData <SingleEvent<UpdateStatus>?> (null)
    private val offlineTasks = MutableValueLiveData <List<TaskStatusInfo>> (emptyList())
    private val syncing = MutableValueLiveData <Boolean> (false)
    /**
     * Non-null only between bind and unbind; cancelSync and requestSync do nothing otherwise.
     */
    private var syncBinder: SyncBinder? = null
    /**
     * The last update check, kept so that a second check cannot start while it is active.
     */
    private var updateJob: Job? = null
    enum class UpdateStatus {
        UPDATING,
        UPDATED,
        UP_TO_DATE,
        FAILED,
    }

    override val tableName: String
        get() = "offline"

    override val serviceClass: Class<OfflineSyncService>
        get() = OfflineSyncService::class.java

    override fun buildQuery(): SafeCursor? {
        return TrouteDao.queryKept(filterSpec)
    }

    private fun checkTroutesForUpdates() {
        val ctx = RWAppHelper.instance
        var updated = false
        var failed = false
        // When offline the scan is skipped; nothing is updated and nothing fails, so UP_TO_DATE is
        // posted.
        if (!AppDispatchers.instance.isOffline()) {
            buildQuery()?.use { cursor ->
                for (troute in TrouteCursorIterator(cursor)) {
                    // A checkup runs only for troutes already cached; uncached ones get a null
                    // checkup.
                    val checkup = TrouteCheckupRequest(troute).takeIf {
                        TrouteCacheFiles.isCached(troute)
                    }?.also {
                        it.doWork()
                        it.error?.let { err ->
                            postStatus(
                                UpdateStatus.FAILED,
                                "TrouteCheckupRequest for ${troute.type} ${troute.id} failed: $err"
                            )
                            // This leaves the whole scan, not just this troute, and no later
                            // status is posted over the failure.
                            failed = true
                            return@use
                        }
                    }
                    // A load runs when no checkup ran or the checkup is finalized. For example, an
                    // uncached troute is always loaded, and a cached one whose checkup is not
                    // finalized is skipped.
                    val updateNeeded = (checkup != null && checkup.isFinalized) || checkup == null
                    if (updateNeeded) {
                        // Posted once for each troute that is loaded, so observers may see it
                        // several times in one scan.
                        postStatus(UpdateStatus.UPDATING, null)
                        val r = TrouteLoad(troute)
                        r.doWork()

                        if (r.error != null) {
                            postStatus(
                                UpdateStatus.FAILED,
                                "TrouteRequest for ${troute.type} ${troute.id} failed: ${r.error}"
                            )
                            failed = true
                            // Leaves the loop and closes the cursor; troutes loaded before this
                            // one stay updated.
                            return@use
                        }
                        updated = true
                    }
                }
            }
        }

        // UPDATED if at least one troute loaded without error and none failed; the sync service
        // still starts for loaded troutes when a later one failed.
        if (updated) {
            OfflineSyncService.startIfNeeded(ctx)
            if (!failed) postStatus(UpdateStatus.UPDATED, null)
        } else if (!failed) {
            postStatus(UpdateStatus.UP_TO_DATE, null)
        }
    }

    /**
     * Logs the message if there is one, then posts the status with postValue, since callers run on
     * the IO dispatcher.
     */
    private fun postStatus(status: UpdateStatus, debugMsg: String?) {
        debugMsg?.let { Logger2.debug(it) }
        updateStatus.postValue(SingleEvent(status))
    }

    fun checkForUpdates() {
        // A finished or cancelled job is no longer active, so a new check may start.
        updateJob?.apply {
            if (isActive) {
                Logger2.debug("checkForUpdates: Already checking for updates, bailing")
                return
            }
        }
        updateJob = viewModelScope.launch(Dispatchers.IO) {
            checkTroutesForUpdates()
        }
    }

    /**
     * onFinished only flushes the debouncer; syncing goes back to false only on unbind.
     */
    private val syncCallbacks = object: SyncListener {
        override fun onStarted() {
            syncing.value = true
        }
        override fun onFinished() {
            flushDebouncer()
        }
        override fun onTasksChanged(info: List<TaskStatusInfo>) {
            offlineTasks.value = info
        }
        override fun onProgress(itemId: String, progress: Int) {
            postProgress(progress, itemId)
        }
    }

    override fun onServiceUnbound(binder: Binder) {
        syncing.value = false
        syncBinder?.setListener(null)
        syncBinder = null
    }

    /**
     * Any binder other than a SyncBinder gives null and leaves syncBinder unset.
     */
    override fun onServiceBound(service: IBinder): Binder? {
        return if (service is SyncBinder) {
            syncBinder = service
            service.setListener(syncCallbacks)
            service
        }
        else null
    }

    fun cancelSync(id: TrouteLocalId) {
        // Toggles the task's pause state through the binder.
        syncBinder?.toggleTaskPause(id)
    }

    fun requestSync(id: TrouteLocalId) {
        syncBinder?.retryTask(id)
    }

    fun getLoadedIds(): ValueLiveData<SingleEvent<List<TrouteLocalId>>?> {
        return loadedIds
    }

    fun getTasks(): ValueLiveData<List<TaskStatusInfo>> {
        return offlineTasks
    }

    fun getSyncing(): ValueLiveData<Boolean> {
        return syncing
    }

    fun getUpdateStatus(): ValueLiveData<SingleEvent<UpdateStatus>?> {
        return updateStatus
    }

    fun loadAllIds() {
        viewModelScope.launch(Dispatchers.IO) {
            buildQuery()?.use { cursor ->
                val justIds = TrouteCursorIterator(cursor).mapNotNull { it.lId }
                loadedIds.postValue(SingleEvent(justIds))
            }
        }
    }
}
