/*
 * Removes photos queued with TO_REMOVE status, one per step, by sending a PhotoFetchJob for each
 * photo's remote id with the local id as its closure. Each step marks the photo REMOTE right away.
 * A success counts it and schedules the next step. The concurrency limit is the number of photos
 * still at TO_REMOVE.
 */
package com.evdetor.mobile.service.upload

import app.database.PhotoStore
import app.jobs.photos.PhotoFetchJob
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.model.LocalPhoto.PhotoStatus
import nl.snp.mobile.R

class PhotosServiceRemover(uploadService: UploadService) : ServiceUploader(uploadService) {
    private val requestCallback = object : AsyncRequestHandler() {
        fun onRequestOk(r: PhotoFetchJob) {
            incrementCompleted()
            scheduleNext()
        }

        // For 400/401/403/404 the run skips to the next photo. On other codes the photo, found by
        // the id carried in the closure, is set back to TO_REMOVE and the run halts.
        fun onRequestError(r: PhotoFetchJob) {
            when (r.responseCode) {
                400, 401, 403, 404 -> {
                    scheduleNext()
                }
                else -> {
                    PhotoStore.updateStatusById(r.closure, PhotoStatus.TO_REMOVE)
                    haltWithFailure()
                }
            }
        }
    }

    override val requestQueue: AsyncRequestHandler get() = requestCallback

    override val nextAction: (() -> Unit)?
        get() = PhotoStore.findFirstByStatus(removeStatus)?.let { photo ->
            {
                // The status is changed right after the request is queued. This takes the photo
                // out of the TO_REMOVE set that findFirstByStatus searches, so the next step does
                // not pick it again while the request is pending.
                requestQueue.doRequest(PhotoFetchJob(photo.remote_photo_id).setClosure(photo.id))
                PhotoStore.updateStatus(photo, PhotoStatus.REMOTE)
            }
        }

    override val notificationText
        get() = NotificationText(
            R.string.upload_photos_notification_text,
            R.string.upload_photos_notification_ticker
        )

    override val concurrencyLimit: Int get() = PhotoStore.countByStatus(removeStatus)

    companion object {
        private val removeStatus = PhotoStatus.TO_REMOVE
    }
}
