/*
 * Configures a sky layer to use the atmosphere sky type. The stateless object serves every call.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.extension.style.layers.generated.SkyLayerDsl
import com.mapbox.maps.extension.style.layers.properties.generated.SkyType

object SkyLayerConfigurer: (SkyLayerDsl) -> Unit {
    override fun invoke(it: SkyLayerDsl) {
        it.skyType(SkyType.ATMOSPHERE)
    }
}
