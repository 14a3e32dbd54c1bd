// Stands in for the Mapbox Maps SDK's plugin registry (com.mapbox.maps.plugin).
package com.mapbox.maps.plugin

import com.mapbox.maps.MapView

/** A plugin of a MapView; bind is called once when the plugin is added to a view. */
interface MapPlugin {
    fun bind(mapView: MapView) {}
}

sealed class Plugin(val id: String) {
    class Mapbox(id: String) : Plugin(id)
    class Custom(id: String, val instance: MapPlugin) : Plugin(id)

    companion object {
        const val MAPBOX_GESTURES_PLUGIN_ID = "MAPBOX_GESTURES_PLUGIN_ID"
        const val MAPBOX_COMPASS_PLUGIN_ID = "MAPBOX_COMPASS_PLUGIN_ID"
        const val MAPBOX_SCALEBAR_PLUGIN_ID = "MAPBOX_SCALEBAR_PLUGIN_ID"
        const val MAPBOX_LOGO_PLUGIN_ID = "MAPBOX_LOGO_PLUGIN_ID"
        const val MAPBOX_ATTRIBUTION_PLUGIN_ID = "MAPBOX_ATTRIBUTION_PLUGIN_ID"
        const val MAPBOX_CAMERA_PLUGIN_ID = "MAPBOX_CAMERA_PLUGIN_ID"
        const val MAPBOX_LOCATION_COMPONENT_PLUGIN_ID = "MAPBOX_LOCATION_COMPONENT_PLUGIN_ID"
        const val MAPBOX_VIEWPORT_PLUGIN_ID = "MAPBOX_VIEWPORT_PLUGIN_ID"
    }
}
