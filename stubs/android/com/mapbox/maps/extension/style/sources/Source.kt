// Stands in for the Mapbox Maps SDK's style sources (com.mapbox.maps.extension.style.sources): a source
// once bound to a Style is the style's own source, so later data updates reach what the style holds.
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleContract

abstract class Source(val sourceId: String) : StyleContract.StyleSourceExtension {
    /** The style this source was added to; null until bound. */
    var delegate: Style? = null
        internal set

    abstract fun getType(): String

    override fun bindTo(delegate: Style) {
        delegate.addStyleSourceObject(this)
    }

    override fun toString() = "${getType()}Source($sourceId)"
}

/** The tile set of a raster source: the URL templates it fetches tiles from. */
class TileSet private constructor(val tilejson: String, val tiles: List<String>) {
    class Builder(private val tilejson: String, private val tiles: List<String>) {
        fun build() = TileSet(tilejson, tiles)
    }
}

fun Style.addSource(source: StyleContract.StyleSourceExtension) = source.bindTo(this)

fun Style.getSource(sourceId: String): Source? = styleSourceObject(sourceId)

inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = getSource(sourceId) as? T
