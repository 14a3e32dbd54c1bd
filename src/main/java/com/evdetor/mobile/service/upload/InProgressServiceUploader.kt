/*
 * Runs uploads from a fixed list of uploaders, always handing out the first one that is not yet
 * finished. The concurrency limit and Wi-Fi requirement are read from the unfinished uploaders on
 * each access, so they shrink as uploaders complete.
 */
package com.evdetor.mobile.service.upload

import app.resources2.AppUtils
import com.evdetor.mobile.lib.jobs.uploaders.Uploader
import nl.snp.mobile.R

class InProgressServiceUploader(uploadService: UploadService, private val uploaders: List<Uploader>) : ServiceUploaderEx(uploadService) {
    /**
     * Evaluated once when the object is built, so the plural name comes from whichever uploader
     * was first unfinished at that moment; if all were finished, the name is blank.
     */
    override val notificationText = createUploader()?.let {
        NotificationText(
            AppUtils.getFormattedString(R.string.upload_notification_text, it.pluralName.orEmpty()),
            AppUtils.getFormattedString(R.string.upload_notification_ticker, it.pluralName.orEmpty())
        )
    } ?: NotificationText(
        AppUtils.getFormattedString(R.string.upload_notification_text, ""),
        AppUtils.getFormattedString(R.string.upload_notification_ticker, "")
    )

    override fun createUploader(): Uploader? {
        return uploaders.firstOrNull { !it.isFinished }
    }

    override val concurrencyLimit: Int get() = uploaders.count { !it.isFinished }

    override val isWifiRequired: Boolean
        get() = createUploader()?.shouldCheckWifi ?: false
}
