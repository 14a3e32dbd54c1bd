/*
 * Gesture settings update that turns off combined rotate and pinch-to-zoom, so one two-finger
 * gesture cannot do both.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.plugin.gestures.generated.GesturesSettings

private object DisableRotatePinchUpdate : (GesturesSettings) -> Unit {
    override fun invoke(gesturesSettings: GesturesSettings) {
        gesturesSettings.simultaneousRotateAndPinchToZoomEnabled = false
    }
}
