// Stands in for the Mapbox Maps SDK's logo settings (com.mapbox.maps.plugin.logo.generated).
package com.mapbox.maps.plugin.logo.generated

import android.view.Gravity

data class LogoSettings(
    var enabled: Boolean = true,
    var position: Int = Gravity.BOTTOM or Gravity.START,
    var marginLeft: Float = 4f,
    var marginTop: Float = 4f,
    var marginRight: Float = 4f,
    var marginBottom: Float = 4f,
)
