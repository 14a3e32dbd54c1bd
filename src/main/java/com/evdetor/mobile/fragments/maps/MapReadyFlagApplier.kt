/*
 * Map-ready callback that turns the RWMap's scale bar on or off and ignores the view and map it is
 * given.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

class MapReadyFlagApplier(private val map: RWMap, private val enabled: Boolean): (MapView, MapboxMap) -> Unit {
    override fun invoke(mapView: MapView, mapboxMap: MapboxMap) {
        map.setScaleBarEnabled(enabled)
    }
}
