@file:JvmName("TrackUtilsKt")

package com.evdetor.mobile.lib.util

import android.content.Intent
import android.net.Uri
import app.resources2.AppUtils
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.tracks.SurfaceRules
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.model.tracks.makeSpans
import com.evdetor.mobile.lib.model.troutes.Troute

/**
 * Points with no location and no usable GraphHopper surface yield null.
 */
val TrackPoint.surfaceType: SurfaceType? get() =
    // Prefer to use the GraphHopper output (ghSurface) unless it is 'other'; if not, try to
    // match against our rules (using SurfaceRules). Returns null if there is no location.
    ghSurface
        ?.let { surface -> if (surface == SurfaceType.s_other) null else surface }
        ?: latLng?.let { SurfaceRules.match(it, roadClass) }

val Track.surfaceSpans: List<TrackSpan<SurfaceType?>> get() = this.points.makeSpans { it.surfaceType }

val Track.spansByColor: List<TrackSpan<Int?>> get() {
    // Returns a list of TrackSpans, where the value in each span is the Android color
    // integer (ARGB) to use to draw a section of the track. A trailing span without a
    // color covers the rest of the track.

    val OPAQUE = 0x00FFFFFFu
    val FALLBACK_COLOR = 0x99000000u

    val ret = mutableListOf<TrackSpan<Int?>>()

    points.forEach {
        // Uncolored points are skipped, so a gap between colored points is absorbed by the span of
        // the next colored point.
        val color = it.color ?: return@forEach // color attribute is unset

        // Keep the RGB of the point's color and replace its alpha with a fixed one.
        val argb = ((color.toUInt() and OPAQUE) or FALLBACK_COLOR).toInt()

        val prevSpan = ret.lastOrNull()
        if (prevSpan == null) {
            // The first span starts at 0.0, not at this point's distance, so any leading uncolored
            // stretch takes the first color.
            ret += TrackSpan(0.0, it.distance, argb)
        } else if (prevSpan.value == argb) {
            // If the previous span is exactly the same color, then just extend that previous span.
            prevSpan.end = it.distance
        } else {
            // If the previous span is a different color, then start a new span here,
            // with the start being the last span's end.
            ret += TrackSpan(prevSpan.end, it.distance, argb)
        }
    }

    // With no colored points at all, the trailing span starts at 0.0.
    val endSpan = ret.lastOrNull()
    val finalSpanStart = endSpan?.end ?: 0.0
    val finalSpanEnd = interpolators.distanceInterpolator.size

    if (finalSpanStart < finalSpanEnd)
        ret += TrackSpan(finalSpanStart, finalSpanEnd, null)

    return ret
}

fun Uri.globalIntentOf(): Intent {
    return AppUtils.newViewIntent(this)
}

fun Uri.localIntentOf(): Intent {
    return AppUtils.newUriViewIntent(this)
}

/**
 * A troute with no owner (null userId) counts as editable by the current account.
 */
fun Troute.isEditableBy():Boolean{
    val accountId = Account.get().id
    return accountId == this.userId || this.userId == null
}
