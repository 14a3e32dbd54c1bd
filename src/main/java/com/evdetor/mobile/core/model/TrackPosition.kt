/*
 * Read-only track point exposing a coordinate, elevation and distance value.
 */
package com.evdetor.mobile.core.model

interface TrackPosition {
    val pos: LatLng
    val ele: Double
    val dist: Double
}
