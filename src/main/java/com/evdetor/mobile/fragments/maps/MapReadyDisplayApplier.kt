/*
 * Map-ready callback that shows or hides the RWMap's compass layer and ignores the view and map it
 * is given.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

class MapReadyDisplayApplier(private val map: RWMap, private val visible: Boolean): (MapView, MapboxMap) -> Unit {
    override fun invoke(mapView: MapView, mapboxMap: MapboxMap) {
        map.setCompassLayerVisible(visible)
    }
}
