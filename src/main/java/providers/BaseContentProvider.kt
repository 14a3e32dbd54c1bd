package providers

import android.content.ContentProvider
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri

/** Base of the app's content providers: change notices for a URI and cursors that watch one. */
abstract class BaseContentProvider : ContentProvider() {

    protected fun notifyChange(uri: Uri, observer: ContentObserver?) {
        context?.contentResolver?.notifyChange(uri, observer)
    }

    protected fun watchCursor(cursor: Cursor, uri: Uri) {
        context?.contentResolver?.let { cursor.setNotificationUri(it, uri) }
    }
}
