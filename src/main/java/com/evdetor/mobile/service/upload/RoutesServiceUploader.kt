/*
 * Uploads waiting routes one at a time and reconciles the local database with what the server
 * returns. nextAction picks the next waiting route id, and uploadRoute runs a RouteUploadJob for
 * it on the IO dispatcher in the service's lifecycle scope. A successful response goes to
 * updateLocalRoute and a failed one to handleError. Either way the finished job is enqueued and
 * the next upload is scheduled back on the main thread.
 */
package com.evdetor.mobile.service.upload

import androidx.lifecycle.lifecycleScope
import app.cache.troute.TrouteCacheFiles
import app.database.PhotoStore
import app.database.TrouteDao
import app.route.save.RouteUploadJob
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nl.snp.mobile.R

class RoutesServiceUploader(uploadService: UploadService) : ServiceUploader(uploadService) {
    override val notificationText = NotificationText(R.string.upload_routes_notification_text, R.string.upload_routes_notification_ticker)
    private val dataSync = object : AsyncRequestHandler() {}
    class UploadRequestJob(val request: RouteUploadJob) : RWAsyncJob()

    private fun handleError(request: RouteUploadJob) {
        Logger2.info("handleError: (${request.responseCode}) $request" )
        when (request.responseCode) {
            // These statuses are not retried: the route is marked UploadError and the chain moves
            // on to the next route.
            400, 401, 403, 404 -> {
                markFailed(request.localRoute)
            }
            else -> {
                // A cached local copy means the upload can be retried later
                if (TrouteCacheFiles.fileFor(request.localRoute).exists()) {
                    haltWithFailure()
                } else {
                    markFailed(request.localRoute)
                }
            }
        }
    }

    private fun markFailed(localRt: Troute) {
        Logger2.info("markFailed $localRt")
        localRt.lId?.let {
            TrouteDao.setStatus(it, TrouteStatus.UploadError)
        }
    }

    private fun updateLocalRoute(localRt: Troute, localLId: TrouteLocalId, remote: Troute) {
        val localRtLid = localLId
        // This is read before remote.lId is overwritten below, so the photo relink gets the local
        // id that the response carried.
        val remoteLId = remote.lId
        val existingRtId = remote.id
        // Another local route already stored under the same remote id takes over from the temporary one
        val existingRt = existingRtId?.let { TrouteDao.findByRemoteId(it, Troute.Type.Route)}?.takeIf { it.lId != localLId}
        Logger2.info("updateLocalRoute: local $localRt (status ${localRt.status}), localLId: $localRtLid, remote: $remote (status ${remote.status}) existing: $existingRt (status: ${existingRt?.status})")

        // Example: temporary row 7 uploads as remote id 42 while row 3 already has remote id 42.
        // Then lid becomes 3, row 3 is marked Synced, any cache file of 7 is copied over that of
        // 3, and row 7 is deleted. Without such a row, lid stays 7.
        val lid = existingRt?.let { it.lId } ?: localRtLid
        TrouteDao.setStatus(lid, TrouteStatus.Synced)
        remote.lId = lid
        remote.finalizeRemoteRead(Troute.Type.Route, false)

        if (existingRtId != null && remoteLId != null) {
            PhotoStore.relinkTrip(localLId, existingRtId, remoteLId)
        }

        if (existingRt != null) {
            Logger2.info("Replacing route: existing: $existingRt, temp lid: ${localRtLid.value}")
            val newFile = TrouteCacheFiles.fileFor(existingRt)
            val oldFile = TrouteCacheFiles.fileFor(localRt)
            if (oldFile.exists()) {
                oldFile.copyTo(newFile, true)
                Logger2.info("Seeded cache of existing db route")
            }
            // The temporary row is deleted only after its status, photos and cache have been
            // carried over to the older row.
            TrouteDao.delete(localRtLid)
        }
        Logger2.info("Uploaded route to remote $remote")
    }

    private fun uploadRoute(localLId: TrouteLocalId) {
        TrouteDao.findById(localLId)?.let { rt ->
            getService().lifecycleScope.launch(Dispatchers.IO) {
                RouteUploadJob(rt).apply {
                    doWork()

                    if (hasNoError()) {
                        this.response?.route?.let {
                            updateLocalRoute(rt, localLId, it)
                        } ?: Logger2.warn("uploadRoute: Response is not error but has no route.")
                    } else {
                        handleError(this)
                    }

                    // This runs after both the success path and the error path.
                    UploadRequestJob(this).enqueue()

                    launch(Dispatchers.Main) {
                        scheduleNext()
                    }
                }
            }
        } ?: run {
            Logger2.info("Troute with local id $localLId went away, moving on")
            // A vanished route is skipped so that the chain continues, and scheduleNext is called
            // directly because no coroutine was started.
            scheduleNext()
        }
    }

    override val nextAction: (() -> Unit)? get() {
        // This is null when no route is waiting, which makes processNext refresh the service's
        // queue instead of uploading.
        return TrouteDao.nextRouteId?.let { rtId ->
            {
                uploadRoute(rtId)
            }
        }
    }

    override val requestQueue: AsyncRequestHandler get() {
        return dataSync
    }

    override val concurrencyLimit: Int get() {
        // The count of waiting routes, which the base class uses as the progress total of the
        // notification.
        return TrouteDao.awaitingRoutesCount
    }
}
