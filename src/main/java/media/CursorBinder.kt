package media

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

/**
 * Reads media-store image rows: bind() finds the id column of a cursor once, and readUri() gives
 * the content URI of the row the cursor stands on.
 */
class CursorBinder private constructor(private val collection: Uri) {
    private var idIndex = -1

    fun bind(cursor: Cursor) {
        idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)
    }

    fun readUri(cursor: Cursor): Uri = ContentUris.withAppendedId(collection, cursor.getLong(idIndex))

    companion object {
        fun create(collection: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI) = CursorBinder(collection)
    }
}
