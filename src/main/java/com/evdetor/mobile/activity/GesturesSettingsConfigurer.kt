/*
 * Turns off map rotation and pitch gestures, leaving all other gesture settings unchanged.
 */
package com.evdetor.mobile.activity

import com.mapbox.maps.plugin.gestures.generated.GesturesSettings

object GesturesSettingsConfigurer : (GesturesSettings) -> Unit {
    override fun invoke(s: GesturesSettings) {
        s.rotateEnabled = false
        s.pitchEnabled = false
    }
}
