// Stands in for the Mapbox Maps SDK's scale bar plugin (com.mapbox.maps.plugin.scalebar): its settings.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.MapPlugin
import com.mapbox.maps.plugin.Plugin

data class ScaleBarSettings(
    var enabled: Boolean = true,
    var isMetricUnits: Boolean = true,
    var height: Float = 2f,
    var borderWidth: Float = 1f,
    var textSize: Float = 8f,
    var textBarMargin: Float = 8f,
    var marginLeft: Float = 4f,
    var marginTop: Float = 4f,
    var marginRight: Float = 4f,
    var marginBottom: Float = 4f,
)

interface ScaleBarPlugin : MapPlugin {
    var enabled: Boolean
    var isMetricUnits: Boolean
    var height: Float
    var borderWidth: Float
    var textSize: Float
    var textBarMargin: Float

    fun getSettings(): ScaleBarSettings
    fun updateSettings(block: ScaleBarSettings.() -> Unit)
}

open class ScaleBarPluginImpl : ScaleBarPlugin {
    private val settings = ScaleBarSettings()

    override fun getSettings(): ScaleBarSettings = settings

    /**
     * Only the settings change here; the SDK's scale bar plugin also applies them to its view
     * after the block runs.
     */
    override fun updateSettings(block: ScaleBarSettings.() -> Unit) {
        settings.block()
    }

    override var enabled: Boolean
        get() = settings.enabled
        set(value) = updateSettings { enabled = value }
    override var isMetricUnits: Boolean
        get() = settings.isMetricUnits
        set(value) = updateSettings { isMetricUnits = value }
    override var height: Float
        get() = settings.height
        set(value) = updateSettings { height = value }
    override var borderWidth: Float
        get() = settings.borderWidth
        set(value) = updateSettings { borderWidth = value }
    override var textSize: Float
        get() = settings.textSize
        set(value) = updateSettings { textSize = value }
    override var textBarMargin: Float
        get() = settings.textBarMargin
        set(value) = updateSettings { textBarMargin = value }
}

val MapView.scalebar: ScaleBarPlugin get() = getPlugin(Plugin.MAPBOX_SCALEBAR_PLUGIN_ID)!!
