// Stands in for the Mapbox Maps SDK's gestures settings (com.mapbox.maps.plugin.gestures.generated).
package com.mapbox.maps.plugin.gestures.generated

data class GesturesSettings(
    var rotateEnabled: Boolean = true,
    var pinchToZoomEnabled: Boolean = true,
    var scrollEnabled: Boolean = true,
    var simultaneousRotateAndPinchToZoomEnabled: Boolean = true,
    var pitchEnabled: Boolean = true,
    var doubleTapToZoomInEnabled: Boolean = true,
    var doubleTouchToZoomOutEnabled: Boolean = true,
    var quickZoomEnabled: Boolean = true,
)
