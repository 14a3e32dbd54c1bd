/*
 * Cursor extensions over CursorIterator: map collects every row from the first, and mapFirstOrNull
 * transforms only the first row, or gives null if the cursor is empty.
 */
@file:JvmName("CursorIteratorKt")

package com.evdetor.mobile.lib.model.misc

import android.database.Cursor

fun <T> Cursor.iterator(transformer: (Cursor) -> T) =
    CursorIterator(this, transformer)

fun <T> Cursor.map(transformer: (Cursor) -> T) =
    this.iterator(transformer).toList()

fun <T> Cursor.mapFirstOrNull(transformer: (Cursor) -> T): T? =
    this.iterator(transformer).let { if (it.hasNext()) it.next() else null }
