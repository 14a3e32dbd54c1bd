// Stands in for the Mapbox Maps SDK's terrain (com.mapbox.maps.extension.style.terrain).
package com.mapbox.maps.extension.style.terrain.generated

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleContract

interface TerrainDslReceiver {
    fun exaggeration(exaggeration: Double): Terrain
}

class Terrain(val sourceId: String) : TerrainDslReceiver, StyleContract.StyleTerrainExtension {
    var exaggerationValue: Double = 1.0
        private set

    override fun exaggeration(exaggeration: Double) = apply { exaggerationValue = exaggeration }

    override fun bindTo(delegate: Style) {
        delegate.setStyleTerrainObject(this)
    }
}

fun terrain(sourceId: String, block: TerrainDslReceiver.() -> Unit = {}): Terrain = Terrain(sourceId).apply(block)
