// Stands in for the Mapbox Maps SDK's logo plugin (com.mapbox.maps.plugin.logo).
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.MapPlugin
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.plugin.logo.generated.LogoSettings

class LogoPlugin internal constructor() : MapPlugin {
    private val settings = LogoSettings()

    fun getSettings(): LogoSettings = settings

    /**
     * Unlike the SDK, no logo view is redrawn afterwards.
     */
    fun updateSettings(block: LogoSettings.() -> Unit) {
        settings.block()
    }
}

val MapView.logo: LogoPlugin get() = getPlugin(Plugin.MAPBOX_LOGO_PLUGIN_ID)!!
