// Stands in for the Mapbox Maps SDK's map event listeners (com.mapbox.maps.plugin.delegates.listeners).
package com.mapbox.maps.plugin.delegates.listeners

import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData
import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData
import com.mapbox.maps.extension.observable.eventdata.StyleLoadedEventData

fun interface OnCameraChangeListener {
    fun onCameraChanged(eventData: CameraChangedEventData)
}

fun interface OnMapIdleListener {
    fun onMapIdle(eventData: MapIdleEventData)
}

fun interface OnStyleLoadedListener {
    fun onStyleLoaded(eventData: StyleLoadedEventData)
}
