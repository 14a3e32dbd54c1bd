/*
 * Copies a Padding into the Mapbox attribution margins as floats, adding extra pixel offsets from
 * dimension resources on the left and bottom sides only.
 */
package com.evdetor.mobile.fragments.maps

import app.ui.Padding
import com.mapbox.maps.plugin.attribution.generated.AttributionSettings
import nl.snp.mobile.R

private class AttributionMarginsUpdate(private val padding: Padding, private val map: RWMap) : (AttributionSettings) -> Unit {
    override fun invoke(attributionSettings: AttributionSettings) {
        attributionSettings.marginLeft = padding.left.toFloat() + map.frag.resources.getDimensionPixelOffset(R.dimen.attribution_bonus_pad)
        attributionSettings.marginTop = padding.top.toFloat()
        attributionSettings.marginRight = padding.right.toFloat()
        // The scale bar border is added even when the bottom padding is 0, so the attribution
        // stays above that border.
        attributionSettings.marginBottom = padding.bottom.toFloat() + map.frag.resources.getDimensionPixelOffset(R.dimen.scale_bar_border)
    }
}
