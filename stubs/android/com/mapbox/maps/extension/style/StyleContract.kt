// Stands in for the Mapbox Maps SDK's style extension (com.mapbox.maps.extension.style): what a style,
// its sources, layers and terrain are, and the style(uri) { } builder.
package com.mapbox.maps.extension.style

import com.mapbox.maps.LayerPosition
import com.mapbox.maps.Style

interface StyleContract {
    interface StyleLayerExtension {
        fun bindTo(delegate: Style, position: LayerPosition? = null)
    }

    interface StyleSourceExtension {
        fun bindTo(delegate: Style)
    }

    interface StyleTerrainExtension {
        fun bindTo(delegate: Style)
    }

    /** A style to load: its URI and what is added on top of it once loaded. */
    interface StyleExtension {
        val styleUri: String
        val sources: List<StyleSourceExtension>
        val layers: List<StyleLayerExtension>
        val terrain: StyleTerrainExtension?
    }
}

class StyleExtensionImpl private constructor(
    override val styleUri: String,
    override val sources: List<StyleContract.StyleSourceExtension>,
    override val layers: List<StyleContract.StyleLayerExtension>,
    override val terrain: StyleContract.StyleTerrainExtension?,
) : StyleContract.StyleExtension {
    class Builder(private val styleUri: String) {
        private val sources = ArrayList<StyleContract.StyleSourceExtension>()
        private val layers = ArrayList<StyleContract.StyleLayerExtension>()
        private var terrain: StyleContract.StyleTerrainExtension? = null

        operator fun StyleContract.StyleSourceExtension.unaryPlus() {
            sources.add(this)
        }

        operator fun StyleContract.StyleLayerExtension.unaryPlus() {
            layers.add(this)
        }

        operator fun StyleContract.StyleTerrainExtension.unaryPlus() {
            terrain = this
        }

        fun build(): StyleContract.StyleExtension = StyleExtensionImpl(styleUri, sources.toList(), layers.toList(), terrain)
    }
}

fun style(styleUri: String, block: StyleExtensionImpl.Builder.() -> Unit): StyleContract.StyleExtension =
    StyleExtensionImpl.Builder(styleUri).apply(block).build()
