/*
 * Uploads the photos that are not tied to live-logged trips, since the lookup passes the trip
 * remote ids with excludeIds set. Each step wraps the first such photo in a PhotoUploader that
 * runs in the service's lifecycle scope.
 */
package com.evdetor.mobile.service.upload

import androidx.lifecycle.lifecycleScope
import com.evdetor.mobile.lib.jobs.uploaders.PhotoUploader
import com.evdetor.mobile.lib.jobs.uploaders.Uploader
import app.database.PhotoStore
import app.database.TrouteDao
import nl.snp.mobile.R

class PhotosServiceUploader(uploadService: UploadService) : ServiceUploaderEx(uploadService) {
    /**
     * Cached on first access, so a trip that gains a remote id later in the run is not excluded.
     */
    private val remoteIds by lazy {
        TrouteDao.localTripRemoteIds?.mapNotNull { (_, remoteId) -> remoteId }
    }

    override val notificationText = NotificationText(
        R.string.upload_photos_notification_text,
        R.string.upload_photos_notification_ticker
    )

    override fun createUploader(): Uploader? {
        return PhotoStore.findByRemoteIds(remoteIds, excludeIds = true)?.let { photo ->
            PhotoUploader(photo.id, uploadService.lifecycleScope)
        }
    }

    override val concurrencyLimit: Int get() = PhotoStore.countByRemoteIds(remoteIds, excludeIds = true)

    override val isWifiRequired: Boolean
        get() = PhotoUploader.isWifiRequired()
}
