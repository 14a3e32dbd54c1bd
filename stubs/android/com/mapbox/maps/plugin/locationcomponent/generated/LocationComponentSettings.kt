// Stands in for the Mapbox Maps SDK's location component settings (com.mapbox.maps.plugin.locationcomponent.generated).
package com.mapbox.maps.plugin.locationcomponent.generated

import com.mapbox.maps.plugin.LocationPuck

data class LocationComponentSettings(
    var enabled: Boolean = false,
    var locationPuck: LocationPuck? = null,
    var layerAbove: String? = null,
    var layerBelow: String? = null,
)
