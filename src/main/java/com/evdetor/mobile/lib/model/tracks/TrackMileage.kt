package com.evdetor.mobile.lib.model.tracks

import com.evdetor.mobile.core.model.LatLng

data class TrackMileage(
    val position: LatLng,
    val distance: Double,

    val visibleFrom: Int,
    val visibleTo: Int,

    val sortKey: Int,

    // when set, the distance is displayed without decimals
    val round: Boolean = true,
) {
    /**
     * Rounded display truncates, so 12.7 shows "12"; otherwise it shows "12.7".
     */
    val display: String
        get() { return distance.toString(if (round) 0 else 1) }
}
