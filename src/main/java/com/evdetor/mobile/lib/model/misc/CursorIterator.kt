/*
 * Reads a Cursor once, from its first row; iterator() returns the same object, so a second loop
 * sees nothing.
 */
package com.evdetor.mobile.lib.model.misc

import android.database.Cursor

open class CursorIterator<T>(private val cursor: Cursor, private val transformer: (Cursor) -> T) :
    Iterator<T>, Iterable<T> {

    init {
        cursor.moveToFirst()
    }

    override fun next(): T = transformer(cursor).also {
        cursor.moveToNext()
    }

    override fun hasNext(): Boolean = !cursor.isAfterLast

    override fun iterator(): Iterator<T> = this
}
