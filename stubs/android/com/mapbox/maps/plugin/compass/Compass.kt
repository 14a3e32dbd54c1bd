// Stands in for the Mapbox Maps SDK's compass plugin (com.mapbox.maps.plugin.compass).
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.MapPlugin
import com.mapbox.maps.plugin.Plugin

class CompassPlugin internal constructor() : MapPlugin {
    var enabled: Boolean = true
}

val MapView.compass: CompassPlugin get() = getPlugin(Plugin.MAPBOX_COMPASS_PLUGIN_ID)!!
