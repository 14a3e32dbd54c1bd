/*
 * Copies each side of a Padding straight into the Mapbox logo margins as floats, with none of the
 * extra offsets the attribution margins get.
 */
package com.evdetor.mobile.fragments.maps

import app.ui.Padding
import com.mapbox.maps.plugin.logo.generated.LogoSettings

private class LogoMarginsUpdate(private val padding: Padding) : (LogoSettings) -> Unit {
    override fun invoke(logoSettings: LogoSettings) {
        logoSettings.marginLeft = padding.left.toFloat()
        logoSettings.marginTop = padding.top.toFloat()
        logoSettings.marginRight = padding.right.toFloat()
        logoSettings.marginBottom = padding.bottom.toFloat()
    }
}
