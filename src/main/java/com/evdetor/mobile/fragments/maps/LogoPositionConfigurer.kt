/*
 * Sets the logo settings' position to the Int value given at construction.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.plugin.logo.generated.LogoSettings

class LogoPositionConfigurer(private val position: Int): (LogoSettings) -> Unit {
    override fun invoke(it: LogoSettings) {
        it.position = position
    }
}
