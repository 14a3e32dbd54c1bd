// Stands in for the Mapbox Maps SDK's attribution plugin (com.mapbox.maps.plugin.attribution).
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.MapPlugin
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.plugin.attribution.generated.AttributionSettings

class AttributionPlugin internal constructor() : MapPlugin {
    private val settings = AttributionSettings()

    fun getSettings(): AttributionSettings = settings

    /**
     * Unlike the SDK, no view is redrawn after the block.
     */
    fun updateSettings(block: AttributionSettings.() -> Unit) {
        settings.block()
    }
}

val MapView.attribution: AttributionPlugin get() = getPlugin(Plugin.MAPBOX_ATTRIBUTION_PLUGIN_ID)!!
