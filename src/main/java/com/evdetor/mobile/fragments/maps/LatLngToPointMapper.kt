package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.Style
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the suspended caller with the loaded Style. A second invoke would resume the
 * continuation twice, which throws.
 */
private class LatLngToPointMapper(private val continuation: Continuation<Style>) : (Style) -> Unit {
    override fun invoke(p1: Style) { continuation.resume(p1) }
}
