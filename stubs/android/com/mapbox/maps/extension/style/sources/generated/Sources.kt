// Stands in for the Mapbox Maps SDK's generated source types (GeoJSON, raster, raster DEM) and their
// DSL functions.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.maps.extension.style.sources.Source
import com.mapbox.maps.extension.style.sources.TileSet

class GeoJsonSource private constructor(builder: Builder) : Source(builder.sourceId) {
    @Volatile private var data: FeatureCollection = builder.data
    val cluster: Boolean = builder.cluster
    val clusterMaxZoom: Long = builder.clusterMaxZoom
    val clusterRadius: Long = builder.clusterRadius

    override fun getType() = "geojson"

    /** The features the source holds now. */
    fun features(): List<Feature> = data.features() ?: emptyList()

    fun featureCollection(value: FeatureCollection) = apply { data = value }
    fun feature(value: Feature) = apply { data = FeatureCollection.fromFeature(value) }
    fun geometry(value: Geometry) = feature(Feature.fromGeometry(value))
    /**
     * The string is always parsed here as FeatureCollection JSON, so nothing is fetched; the SDK's
     * data(String) also takes a URL to a GeoJSON file.
     */
    fun data(value: String) = apply { data = FeatureCollection.fromJson(value) }

    class Builder(val sourceId: String) {
        internal var data: FeatureCollection = FeatureCollection.fromFeatures(emptyList())
        internal var cluster = false
        /**
         * Fixed at 14 in this stub; the style specification instead defaults clusterMaxZoom to one
         * zoom less than the source's maxzoom.
         */
        internal var clusterMaxZoom = 14L
        internal var clusterRadius = 50L

        fun featureCollection(value: FeatureCollection) = apply { data = value }
        fun feature(value: Feature) = apply { data = FeatureCollection.fromFeature(value) }
        fun geometry(value: Geometry) = feature(Feature.fromGeometry(value))
        fun data(value: String) = apply { data = FeatureCollection.fromJson(value) }
        fun cluster(value: Boolean) = apply { cluster = value }
        fun clusterMaxZoom(value: Long) = apply { clusterMaxZoom = value }
        fun clusterRadius(value: Long) = apply { clusterRadius = value }
        fun build() = GeoJsonSource(this)
    }
}

class RasterSource private constructor(builder: Builder) : Source(builder.sourceId) {
    val tiles: List<String> = builder.tiles
    val url: String? = builder.url
    val tileSize: Long = builder.tileSize

    override fun getType() = "raster"

    class Builder(val sourceId: String) {
        internal var tiles: List<String> = emptyList()
        internal var url: String? = null
        internal var tileSize = 512L

        fun tileSet(tilejson: String, tiles: List<String>, block: TileSet.Builder.() -> Unit = {}) = apply {
            this.tiles = TileSet.Builder(tilejson, tiles).apply(block).build().tiles
        }
        fun tiles(value: List<String>) = apply { tiles = value }
        fun url(value: String) = apply { url = value }
        fun tileSize(value: Long) = apply { tileSize = value }
        fun build() = RasterSource(this)
    }
}

class RasterDemSource private constructor(builder: Builder) : Source(builder.sourceId) {
    val url: String? = builder.url
    val tileSize: Long = builder.tileSize

    override fun getType() = "raster-dem"

    class Builder(val sourceId: String) {
        internal var url: String? = null
        internal var tileSize = 512L

        fun url(value: String) = apply { url = value }
        fun tileSize(value: Long) = apply { tileSize = value }
        fun build() = RasterDemSource(this)
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit = {}): GeoJsonSource =
    GeoJsonSource.Builder(id).apply(block).build()

fun rasterSource(id: String, block: RasterSource.Builder.() -> Unit): RasterSource =
    RasterSource.Builder(id).apply(block).build()

fun rasterDemSource(id: String, block: RasterDemSource.Builder.() -> Unit): RasterDemSource =
    RasterDemSource.Builder(id).apply(block).build()
