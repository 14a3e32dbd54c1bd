/*
 * Uploads photos that belong to live-logged trips at low quality, one request per step, and only
 * while the sync-photos preference is on. The trips' remote ids are resolved lazily on first use,
 * and each local trip that has a remote id is linked in the photo store as a side effect. Each
 * step sends a request for a matching photo. The callback schedules the next step on success or on
 * a client error, and halts the run on any other error.
 */
package com.evdetor.mobile.service.upload

import app.database.PhotoStore
import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.jobs.net.photos.UploadPhotoRequest
import com.evdetor.mobile.lib.model.LocalPhoto.PhotoStatus
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import logging.Logger2
import nl.snp.mobile.R

class LiveLogPhotosServiceUploader(uploadService: UploadService) : ServiceUploader(uploadService) {
    private val livePhotos by lazy {
        // Trips without a remote id are logged and then dropped by mapNotNull. Because the result
        // is cached, linkTrip runs only on the first access, and later changes to trips are not
        // seen.
        TrouteDao.localTripRemoteIds?.mapNotNull { (localId, remoteId) ->
            if (remoteId != null) {
                PhotoStore.linkTrip(localId, remoteId)
            } else {
                Logger2.warn("live logged trip with localId $localId doesn't have remote id")
            }
            remoteId
        }
    }

    override val notificationText = NotificationText(
        R.string.upload_live_photos_notification_text,
        R.string.upload_live_photos_notification_ticker
    )

    /**
     * This is read again on every access, so switching the preference off makes nextAction return
     * null from the next step on.
     */
    private val isSyncPhotosEnabled: Boolean
        get() = with (RWApp.getApp()) {
            AppUtils.getBooleanPref(
                this,
                getString(R.string.pref_live_logging_sync_photos_key),
                resources.getBoolean(R.bool.pref_live_logging_sync_photos_default)
            )
        }

    private val trouteRemoteIds: List<TrouteRemoteId>? get() = livePhotos

    override val nextAction: (() -> Unit)?
        get() = if (!isSyncPhotosEnabled) null else {
            PhotoStore.findByRemoteIds(trouteRemoteIds, excludeIds = false)?.let { photo ->
                {
                    photo.parent_type = "trip"
                    requestQueue.doRequest(UploadPhotoRequest(photo, UploadPhotoRequest.PhotoUploadQuality.Low, PhotoStatus.LIVELOGGED))
                }
            }
        }

    private val requestCallback = object : AsyncRequestHandler() {
        fun onRequestOk(request: UploadPhotoRequest?) {
            Logger2.debug("onRequestOk livePhotoUploader")
            scheduleNext()
        }
        fun onRequestError(r: UploadPhotoRequest) {
            when (r.responseCode) {
                // These codes mark the photo UPLOAD_ERROR and move on to the next photo rather
                // than halting the whole run.
                400, 401, 403, 404 -> {
                    val photo = r.photo
                    PhotoStore.updateStatus(photo, PhotoStatus.UPLOAD_ERROR)
                    scheduleNext()
                }
                else -> haltWithFailure()
            }
        }
    }

    override val requestQueue: AsyncRequestHandler get() = requestCallback

    override val concurrencyLimit: Int get() = PhotoStore.countByRemoteIds(trouteRemoteIds, excludeIds = false)
}
