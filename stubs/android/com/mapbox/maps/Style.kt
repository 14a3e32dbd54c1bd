// Stands in for the Mapbox Maps SDK (com.mapbox.maps.Style): a loaded style keeps the sources, layers
// (bottom to top), images and terrain added to it, so code that adds, reads and updates them works.
// Nothing is drawn.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.bindgen.None
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source
import com.mapbox.maps.extension.style.terrain.generated.Terrain

/** Where a layer goes: above the layer [above], below the layer [below], or at index [at]. */
data class LayerPosition(val above: String?, val below: String?, val at: Int?)

data class StyleObjectInfo(val id: String, val type: String)

class Style internal constructor(val styleURI: String) {
    private val layers = ArrayList<Layer>()
    private val sources = LinkedHashMap<String, Source>()
    private val images = LinkedHashMap<String, Bitmap>()
    var terrain: Terrain? = null
        private set

    /**
     * In this stub, isStyleLoaded is always true, while the SDK's Style reports whether the style
     * has finished loading.
     */
    val isStyleLoaded: Boolean get() = true

    val styleLayers: List<StyleObjectInfo> get() = synchronized(this) { layers.map { StyleObjectInfo(it.layerId, it.getType()) } }

    val styleSources: List<StyleObjectInfo> get() = synchronized(this) { sources.values.map { StyleObjectInfo(it.sourceId, it.getType()) } }

    /** The layers bottom to top. */
    val layerObjects: List<Layer> get() = synchronized(this) { layers.toList() }

    fun styleLayerExists(layerId: String): Boolean = styleLayerObject(layerId) != null

    fun styleSourceExists(sourceId: String): Boolean = styleSourceObject(sourceId) != null

    fun styleLayerObject(layerId: String): Layer? = synchronized(this) { layers.firstOrNull { it.layerId == layerId } }

    fun styleSourceObject(sourceId: String): Source? = synchronized(this) { sources[sourceId] }

    fun addStyleLayerObject(layer: Layer, position: LayerPosition?) = synchronized(this) {
        if (styleLayerExists(layer.layerId)) throw MapboxStyleException("Layer ${layer.layerId} already exists")
        val index = when {
            position == null -> layers.size
            position.above != null -> indexOf(position.above) + 1
            position.below != null -> indexOf(position.below)
            position.at != null -> position.at.coerceIn(0, layers.size)
            else -> layers.size
        }
        layers.add(index, layer)
        layer.delegate = this
    }

    private fun indexOf(layerId: String): Int =
        layers.indexOfFirst { it.layerId == layerId }.takeIf { it >= 0 }
            ?: throw MapboxStyleException("Could not find layer $layerId")

    fun addStyleSourceObject(source: Source) = synchronized(this) {
        if (sources.containsKey(source.sourceId)) throw MapboxStyleException("Source ${source.sourceId} already exists")
        sources[source.sourceId] = source
        source.delegate = this
    }

    fun setStyleTerrainObject(terrain: Terrain) {
        this.terrain = terrain
    }

    fun removeStyleLayer(layerId: String): Expected<String, None> = synchronized(this) {
        val layer = styleLayerObject(layerId) ?: return ExpectedFactory.createError("Layer $layerId is not in style")
        layers.remove(layer)
        layer.delegate = null
        ExpectedFactory.createNone()
    }

    fun removeStyleSource(sourceId: String): Expected<String, None> = synchronized(this) {
        val source = sources[sourceId] ?: return ExpectedFactory.createError("Source $sourceId is not in style")
        // As in the SDK, a source still used by a layer stays.
        if (layers.any { it.sourceId == sourceId }) return ExpectedFactory.createError("Source $sourceId is in use, cannot remove")
        sources.remove(sourceId)
        source.delegate = null
        ExpectedFactory.createNone()
    }

    fun addImage(imageId: String, bitmap: Bitmap): Expected<String, None> = synchronized(this) {
        images[imageId] = bitmap
        ExpectedFactory.createNone()
    }

    fun removeStyleImage(imageId: String): Expected<String, None> = synchronized(this) {
        if (images.remove(imageId) == null) ExpectedFactory.createError("Image $imageId is not in style") else ExpectedFactory.createNone()
    }

    fun hasStyleImage(imageId: String): Boolean = synchronized(this) { images.containsKey(imageId) }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    companion object {
        const val MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v11"
        const val OUTDOORS = "mapbox://styles/mapbox/outdoors-v11"
        const val SATELLITE = "mapbox://styles/mapbox/satellite-v9"
        const val SATELLITE_STREETS = "mapbox://styles/mapbox/satellite-streets-v11"
    }
}
