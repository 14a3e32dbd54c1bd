/*
 * Gives subclasses thin protected wrappers over the app's ContentResolver, which is fetched from
 * the app helper on every access. Update, insert, delete and call pass their arguments straight to
 * it. Queries come back wrapped in SafeCursor, or null.
 */
package app.database

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import app.cursor.SafeCursor
import app.main.RWAppHelper

open class BaseResolverDao {

    protected fun update(uri: Uri,
                         values: ContentValues?,
                         where: String?,
                         selectionArgs: Array<String>?): Int {
        return resolver.update(uri, values, where, selectionArgs)
    }

    protected fun insert(uri: Uri, values: ContentValues?): Uri? {
        return resolver.insert(uri, values)
    }

    protected fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return resolver.delete(uri, selection, selectionArgs)
    }

    @SuppressLint("Recycle")
    protected fun query(uri: Uri, projection: Array<String>?, selection: String?,
                        selectionArgs: Array<String>?,
                        sortOrder: String?): SafeCursor? {
        // When the resolver returns no cursor, the result stays null. Otherwise the raw cursor is
        // wrapped, and the caller must close it.
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder)?.let { SafeCursor(it) }
    }

    protected fun call(uri: Uri, method: String, arg: String?, extras: Bundle?): Bundle? {
        return resolver.call(uri, method, arg, extras)
    }

    protected val resolver: ContentResolver
        get() = RWAppHelper.instance.contentResolver

    protected fun placeholders(count: Int): String {
        // Builds bind markers for an IN clause: a count of 3 gives "?,?,?" and 0 gives an empty
        // string. A negative count makes take throw.
        return generateSequence { "?" }.take(count).joinToString(",")
    }
}
