package app.ui

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.evdetor.mobile.RWApp

/**
 * Watches a content URI and its descendants from creation until unregister(); onChange gets the
 * self-change flag and the changed URI. Callbacks run on the handler's thread (the main thread by
 * default).
 */
class UriChangeObserver(
    uri: Uri,
    handler: Handler = Handler(Looper.getMainLooper()),
    private val onChange: (selfChange: Boolean, uri: Uri?) -> Unit,
) : ContentObserver(handler) {
    init {
        RWApp.getApp().contentResolver.registerContentObserver(uri, true, this)
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        onChange.invoke(selfChange, uri)
    }

    fun unregister() {
        RWApp.getApp().contentResolver.unregisterContentObserver(this)
    }
}
