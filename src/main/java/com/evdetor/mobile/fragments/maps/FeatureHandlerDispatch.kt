/*
 * Offers long-pressed features at one position to the map's feature listeners in order, and stops
 * at the first that returns true.
 */
package com.evdetor.mobile.fragments.maps

import com.evdetor.mobile.core.model.LatLng

class FeatureHandlerDispatch(private val map: RWMap, private val latLng: LatLng): (Set<RWMap.MapFeature>) -> Unit {
    override fun invoke(features: Set<RWMap.MapFeature>) {
        map.featureListeners.forEach {
            // A listener whose get() gives null counts as unhandled.
            if (it.get()?.onFeatureLongPress(map, latLng, features) == true) {
                return
            }
        }
    }
}
