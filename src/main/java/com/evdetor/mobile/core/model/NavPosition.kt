/*
 * Track position with distance, optional time and zero elevation.
 */
package com.evdetor.mobile.core.model

class NavPosition(override val pos: LatLng, override val dist: Double, val time: Long = 0) : TrackPosition {
    override val ele: Double = 0.0
}
