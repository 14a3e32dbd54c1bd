package com.evdetor.mobile.lib.model.troutes

import android.database.Cursor

import com.evdetor.mobile.lib.model.misc.CursorIterator

/**
 * Remember to close this when done!!!
 */
class TrouteCursorIterator(cursor: Cursor) : CursorIterator<Troute>(cursor, { Troute(cursor) })
