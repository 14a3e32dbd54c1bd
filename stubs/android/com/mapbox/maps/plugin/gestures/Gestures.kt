// Stands in for the Mapbox Maps SDK's gestures plugin (com.mapbox.maps.plugin.gestures): its settings,
// the gesture manager and the map click listeners, which MapView calls on taps and long presses.
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.MapPlugin
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings

fun interface OnMapClickListener {
    /** Returns true when the click is consumed, so later listeners don't get it. */
    fun onMapClick(point: Point): Boolean
}

fun interface OnMapLongClickListener {
    fun onMapLongClick(point: Point): Boolean
}

class GesturesPlugin internal constructor(private val map: MapboxMap) : MapPlugin {
    private val settings = GesturesSettings()

    val gesturesManager = AndroidGesturesManager()

    fun getSettings(): GesturesSettings = settings

    fun updateSettings(block: GesturesSettings.() -> Unit) {
        settings.block()
    }

    fun addOnMapClickListener(listener: OnMapClickListener) { map.clickListeners.add(listener) }
    fun removeOnMapClickListener(listener: OnMapClickListener) { map.clickListeners.remove(listener) }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { map.longClickListeners.add(listener) }
    fun removeOnMapLongClickListener(listener: OnMapLongClickListener) { map.longClickListeners.remove(listener) }
}

val MapView.gestures: GesturesPlugin get() = getPlugin(Plugin.MAPBOX_GESTURES_PLUGIN_ID)!!

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) { clickListeners.add(listener) }

fun MapboxMap.removeOnMapClickListener(listener: OnMapClickListener) { clickListeners.remove(listener) }

fun MapboxMap.addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners.add(listener) }

fun MapboxMap.removeOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners.remove(listener) }
