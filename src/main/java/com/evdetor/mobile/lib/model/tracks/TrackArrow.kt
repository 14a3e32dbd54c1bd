/*
 * Plain data pairing a track position with a rotation and visibility threshold.
 */
package com.evdetor.mobile.lib.model.tracks

import com.evdetor.mobile.core.model.LatLng

data class TrackArrow(
    val position: LatLng,
    val rotation: Double,
    val visibleAbove: Int,
)
