package livelog

import android.content.ContentUris
import android.provider.MediaStore
import app.database.PhotoStore
import app.database.TrackPointStore
import app.main.RWAppHelper
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.model.LocalPhoto
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId

/**
 * Finds the phone's photos taken during the live-logged trip and stores the new ones as
 * UNSYNCED photos of the trip, for LiveLogPhotosServiceUploader to upload (which marks them
 * LIVELOGGED once sent). Without allSegments only the ride's current (last) time segment is searched.
 */
class LiveLogSyncRequest(
    @JvmField val tripId: TrouteLocalId,
    @JvmField val remoteTripId: TrouteRemoteId?,
    private val allSegments: Boolean
) : RWAsyncJob() {
    override fun doWork() {
        val segments = TrackPointStore.getTripTimeSegments(tripId).let { if (allSegments) it else it.takeLast(1) }
        if (segments.isEmpty()) {
            return
        }

        // The last segment is still being recorded, so it has no upper bound.
        val where = segments.indices.joinToString(" OR ") {
            if (it == segments.size - 1) "(datetaken >= ?)" else "(datetaken >= ? AND datetaken <= ?)"
        }
        val args = segments.flatMapIndexed { i, s ->
            if (i == segments.size - 1) listOf(s.start.toString()) else listOf(s.start.toString(), s.end.toString())
        }.toTypedArray()

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN)
        RWAppHelper.instance.contentResolver.query(collection, projection, where, args, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val photo = LocalPhoto(ContentUris.withAppendedId(collection, cursor.getLong(0)))
                photo.taken_at = cursor.getLong(1)
                photo.status = LocalPhoto.PhotoStatus.UNSYNCED
                photo.local_troute_id = tripId
                photo.parent_id = remoteTripId?.value
                if (!PhotoStore.existsPhoto(photo)) {
                    PhotoStore.savePhoto(photo)
                }
            }
        }
    }
}
