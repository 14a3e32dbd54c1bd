// Stands in for the Mapbox Maps SDK's location puck description (com.mapbox.maps.plugin).
package com.mapbox.maps.plugin

import android.graphics.drawable.Drawable

sealed class LocationPuck

data class LocationPuck2D(
    val topImage: Drawable? = null,
    val bearingImage: Drawable? = null,
    val shadowImage: Drawable? = null,
) : LocationPuck()
