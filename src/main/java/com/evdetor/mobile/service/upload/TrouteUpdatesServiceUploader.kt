/*
 * Hands the upload service one troute at a time from those flagged for a remote update.
 * createUploader queries the DAO for rows with the NeedsRemoteUpdate flag, reads the first row's
 * _id and wraps it in a TrouteUploader tied to the service's lifecycle scope. concurrencyLimit
 * runs the same query again and reports the row count. Each call opens its own cursor and closes
 * it through use.
 */
package com.evdetor.mobile.service.upload

import android.database.Cursor
import androidx.lifecycle.lifecycleScope
import app.cursor.SafeCursor
import app.database.TrouteDao
import app.upload.TrouteUploader
import com.evdetor.mobile.lib.jobs.uploaders.Uploader
import com.evdetor.mobile.lib.model.misc.mapFirstOrNull
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.util.getStringOrNull
import nl.snp.mobile.R

class TrouteUpdatesServiceUploader(uploadService: UploadService) : ServiceUploaderEx(uploadService) {
    companion object {
        private fun queryNeedsRemoteUpdate(): SafeCursor? {
            return TrouteDao.findWithFlags(Troute.Flag.NeedsRemoteUpdate)
        }

        private fun firstNeedsUpdateId(): TrouteLocalId? {
            // A null cursor or an empty result both give null; use closes the cursor after the
            // first row is read.
            return queryNeedsRemoteUpdate()?.use(FirstTrouteIdReader)
        }

        // Reads the local id of the first row, if there is one
        private object FirstTrouteIdReader : (Cursor) -> TrouteLocalId? {
            override fun invoke(cursor: Cursor): TrouteLocalId? {
                val id = cursor.mapFirstOrNull { row -> row.getStringOrNull("_id") }
                return if (id != null) { TrouteLocalId.make(id)} else { null }
            }
        }
    }


    private object CursorCountReader : (Cursor) -> Int {
        override fun invoke(cursor: Cursor): Int {
            return cursor.count
        }
    }

    private val notification = ServiceUploader.NotificationText(R.string.upload_rides_notification_text, R.string.upload_rides_notification_ticker)
    override fun createUploader(): Uploader? {
        // Null when nothing is flagged, so this stage has no uploader.
        return firstNeedsUpdateId()?.let {
            TrouteUploader(it, getService().lifecycleScope)
        }
    }

    override val notificationText: ServiceUploader.NotificationText get() {
        return notification
    }

    override val concurrencyLimit: Int get() {
        // A fresh query on every read, so the value follows the current flag state; 0 when the
        // query gives no cursor.
        return queryNeedsRemoteUpdate()?.use(CursorCountReader) ?: 0
    }
}
