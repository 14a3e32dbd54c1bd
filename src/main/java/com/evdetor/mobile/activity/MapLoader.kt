package com.evdetor.mobile.activity

import com.evdetor.mobile.fragments.maps.RWMap

/**
 * Suspends until the activity's map setup completes and returns the resulting RWMap.
 */
class MapLoader(private val activity: RoutePlanningActivity) {
    suspend fun load(): RWMap {
        return RoutePlanningActivity.setupMap(activity)
    }
}
