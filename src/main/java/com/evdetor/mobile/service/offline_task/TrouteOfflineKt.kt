/*
 * Helpers on troute models for locating and reading the cached tile-id file, plus building a view
 * intent and a Boolean-to-nullable shortcut.
 */
package com.evdetor.mobile.service.offline_task

import android.content.Intent
import app.main.RWAppHelper
import com.google.gson.reflect.TypeToken
import com.evdetor.mobile.lib.model.TrouteIdentifier
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.util.CacheDirs.resolveFile
import logging.Logger2
import app.resources2.AppUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

fun Troute.getCacheFile(): File {
    // The file is named from the troute id with an .mt suffix, inside the directory for its type's
    // collection.
    return resolveFile(
        RWAppHelper.instance,
        type.collection,
        String.format("%s.mt", id),
        true,
    )
}

fun Troute.loadTileIds(): List<Long>? {
    // A missing or empty file yields null, as does an IOException while reading.
    val file = getCacheFile().takeIf {
        it.exists() && it.length() > 0
    } ?: return null
    try {
        // The TypeToken keeps the generic List<Long> type for Gson, which erasure would otherwise
        // lose.
        val type = object : TypeToken<List<Long>?>() {}.type
        return InputStreamReader(FileInputStream(file))
            .use {
                RWGson.gson.fromJson(it, type)
            }
    } catch (e: IOException) {
        Logger2.error(e)
    }
    return null
}

val TrouteIdentifier.viewIntent: Intent
    get() = AppUtils.newUriViewIntent(getInternalUri(null))

/** The block's value when true; null when false. */
inline fun <T> Boolean.forNullIfFalse(block: () -> T): T? = if (this) block() else null
