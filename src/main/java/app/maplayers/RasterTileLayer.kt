/*
 * Adds a raster tile overlay to the map style as a source and a raster layer with fixed opacity.
 * Both ids derive from the layer id. onAdd and onRemove check for existence first, so repeated
 * calls add no duplicates and skip absent entries. The layer goes below the given layer. Removal
 * drops the layer before the source, since the layer refers to that source.
 */
package app.maplayers

import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.RasterLayer
import com.mapbox.maps.extension.style.layers.generated.rasterLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.RasterSource
import com.mapbox.maps.extension.style.sources.generated.rasterSource
import com.mapbox.maps.extension.style.sources.getSource
import com.evdetor.mobile.maps.layers.MapLayer

class RasterTileLayer(
		id: String,
		layer: MapLayer?,
		val tileUrl: String,
		val opacity: Double = 1.0,
		override val layerIndex: MapLayer.LayerIndex = MapLayer.LayerIndex.TilesLow
) : MapLayer(id, layer) {
	private val rasterSourceId: String = "$id-source"

	private val rasterLayerId: String = "$id-layer"

	override val layerId: String get() = rasterLayerId

	override fun onAdd(layerAbove: String, visible: Boolean) {
		withStyle { style ->
			if(style.getSource(rasterSourceId) == null) {
				style.addSource(buildRasterSource())
			}

			if(style.getLayer(rasterLayerId) == null) {
				style.addLayerBelow(buildRasterLayer(), layerAbove)
			}
		}
	}

	override fun onRemove() {
		withStyle { style ->
			if(style.getLayer(rasterLayerId) != null) {
				style.removeStyleLayer(rasterLayerId)
			}

			if(style.getSource(rasterSourceId) != null) {
				style.removeStyleSource(rasterSourceId)
			}
		}
	}

	private fun buildRasterLayer(): RasterLayer = rasterLayer(rasterLayerId, rasterSourceId) {
		rasterOpacity(opacity)
	}

	/**
	 * tileSet takes the TileJSON version and the list of tile URL templates.
	 */
	private fun buildRasterSource(): RasterSource = rasterSource(rasterSourceId) {
		tileSet("2.1.0", listOf(tileUrl)) {
			// Sets the tile size on the enclosing source builder
			tileSize(256)
		}
	}
}
