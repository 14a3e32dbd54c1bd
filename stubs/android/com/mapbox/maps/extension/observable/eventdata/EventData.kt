// Stands in for the Mapbox Maps SDK's map event data (com.mapbox.maps.extension.observable.eventdata).
package com.mapbox.maps.extension.observable.eventdata

data class CameraChangedEventData(val begin: Long, val end: Long?)

data class MapIdleEventData(val begin: Long, val end: Long?)

data class StyleLoadedEventData(val begin: Long, val end: Long?)
