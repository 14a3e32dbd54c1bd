/*
 * Adds a MapView extension that turns pitch, pinch, double-tap, double-touch, rotate, scroll and
 * quick-zoom gestures on or off together with one flag.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.gestures.gestures

fun MapView.setAllGesturesEnabled(enabled: Boolean) {
    this.gestures.updateSettings {
        pitchEnabled = enabled
        pinchToZoomEnabled = enabled
        doubleTapToZoomInEnabled = enabled
        doubleTouchToZoomOutEnabled = enabled
        rotateEnabled = enabled
        scrollEnabled = enabled
        quickZoomEnabled = enabled
    }
}
