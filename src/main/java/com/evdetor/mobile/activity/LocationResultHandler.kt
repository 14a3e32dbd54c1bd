/*
 * Hands a location to the activity's pending location callback, then clears that callback.
 */
package com.evdetor.mobile.activity

import android.location.Location
import com.evdetor.mobile.service.location.LocationHelper

class LocationResultHandler(private val succeeded: Boolean, private val activity: RoutePlanningActivity) {
    suspend fun handle() {
        val loc: Location?
        if (succeeded) {
            // Prefers the active helper's latest flow value and fetches a fresh fix only when no
            // helper or value exists.
            loc = LocationHelper.activeHelper?.locationFlowState?.value
                ?: LocationHelper.fetchCurrentLocation()
        } else {
            // On failure the callback still runs, receiving null.
            loc = null
        }
        val callback = RoutePlanningActivity.getLocationCallback(activity)
        callback?.invoke(loc)
        RoutePlanningActivity.setLocationCallback(activity, null)
    }
}
