package com.evdetor.mobile.activity

import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the waiting coroutine with the ready MapView and ignores the MapboxMap; a second call
 * would throw, as a continuation resumes only once.
 */
class MapViewReadyCallback(private val continuation: CancellableContinuation<MapView>) : (MapView, MapboxMap) -> Unit {
    override fun invoke(mv: MapView, mb: MapboxMap) {
        continuation.resume(mv)
    }
}
