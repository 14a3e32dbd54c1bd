// Stands in for the Mapbox Maps SDK's attribution settings (com.mapbox.maps.plugin.attribution.generated).
package com.mapbox.maps.plugin.attribution.generated

import android.view.Gravity

data class AttributionSettings(
    var enabled: Boolean = true,
    var position: Int = Gravity.BOTTOM or Gravity.START,
    var marginLeft: Float = 92f,
    var marginTop: Float = 4f,
    var marginRight: Float = 4f,
    var marginBottom: Float = 4f,
    var clickable: Boolean = true,
)
