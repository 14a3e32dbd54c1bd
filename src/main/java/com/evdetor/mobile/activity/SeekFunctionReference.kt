/*
 * Forwards each LatLng it receives to the activity's onSeek handler for that activity.
 */
package com.evdetor.mobile.activity

import com.evdetor.mobile.core.model.LatLng

class SeekFunctionReference(private val receiver: RoutePlanningActivity) : (LatLng) -> Unit {
    override fun invoke(position: LatLng) {
        RoutePlanningActivity.onSeek(receiver, position)
    }
}
