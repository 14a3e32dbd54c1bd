package photos

import android.content.ContentUris
import android.provider.MediaStore
import app.database.PhotoStore
import app.database.TrackPointStore
import app.main.RWAppHelper
import com.evdetor.mobile.lib.model.LocalPhoto
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import logging.Logger2

/**
 * Finds the media-store photos taken while a trip was recorded (within its time segments) and
 * stores the ones not known yet as POTENTIAL photos of the trip, for the save screen to offer.
 */
class PhotoSpider(private val localId: TrouteLocalId) {
    fun run() {
        val segments = TrackPointStore.getTripTimeSegments(localId)
        if (segments.isEmpty()) return

        val where = List(segments.size) { "(datetaken >= ? AND datetaken <= ?)" }.joinToString(" OR ")
        val args = segments.flatMap { listOf(it.start.toString(), it.end.toString()) }.toTypedArray()
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val found = RWAppHelper.instance.contentResolver
            .query(collection, arrayOf(MediaStore.Images.ImageColumns._ID), where, args, null)
            ?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)
                generateSequence { if (cursor.moveToNext()) ContentUris.withAppendedId(collection, cursor.getLong(idIndex)) else null }.toList()
            } ?: emptyList()

        found.map(::LocalPhoto)
            .filterNot(PhotoStore::existsPhoto)
            .forEach { photo ->
                photo.status = LocalPhoto.PhotoStatus.POTENTIAL
                photo.local_troute_id = localId
                PhotoStore.savePhoto(photo)
            }
        Logger2.debug("run: ${found.size} photos taken during $localId")
    }
}
