/*
 * Uploads saved trips one at a time, each through a TrouteUploader that is keyed by the next trip
 * id and runs in the service's lifecycle scope. When an upload succeeds and reports itself synced,
 * a tap-to-edit notification is posted on the sync channel that opens the trip save screen. The
 * concurrency limit is the count of trips waiting to upload.
 */
package com.evdetor.mobile.service.upload

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import app.database.TrouteDao
import com.evdetor.mobile.activity.TripSaveActivity
import com.evdetor.mobile.lib.jobs.uploaders.TrouteUploader
import com.evdetor.mobile.lib.jobs.uploaders.Uploader
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.output.RWNotification
import nl.snp.mobile.R

class RidesServiceUploader(uploadService: UploadService) : ServiceUploaderEx(uploadService) {
    override val notificationText = NotificationText(
        R.string.upload_rides_notification_text,
        R.string.upload_rides_notification_ticker
    )

    override fun createUploader(): Uploader? {
        return TrouteDao.nextTripId?.let { TrouteUploader(it, uploadService.lifecycleScope) }
    }

    private fun showAutosaveNotification(troute: Troute) {
        // Without a local id there is nothing to open or to key the notification by, so nothing is
        // shown.
        val lId = troute.lId ?: return

        val editIntent = TripSaveActivity.createIntent(lId)
        val editPending = PendingIntent.getActivity(uploadService, 0, editIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(uploadService, RWNotification.Channels.Sync.id)
            .setContentIntent(editPending)
            .setContentTitle(uploadService.getString(R.string.ride_autosaved))
            .setContentText(uploadService.getString(R.string.click_here_to_edit))
            .setSmallIcon(R.drawable.notification)
            .setAutoCancel(true)
            .build()

        NotificationManagerCompat.from(uploadService)
            .notify(troute.lId?.value?.toInt() ?: 0, notification)
    }

    override fun onSuccess(result: Uploader.Result.Success) {
        val success = result as TrouteUploader.TrouteSuccess
        success.troute?.let {
            if (success.synced) showAutosaveNotification(it)
        }
    }

    override val concurrencyLimit: Int get() = TrouteDao.awaitingTripsCount
}
