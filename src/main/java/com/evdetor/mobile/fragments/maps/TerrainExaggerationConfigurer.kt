/*
 * Sets terrain exaggeration to 1.8, which draws elevations at 1.8 times their real height.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.extension.style.terrain.generated.TerrainDslReceiver

object TerrainExaggerationConfigurer: (TerrainDslReceiver) -> Unit {
    override fun invoke(it: TerrainDslReceiver) {
        it.exaggeration(1.8)
    }
}
