/*
 * Draws one line on a Mapbox style as up to three stacked line layers that share one GeoJSON
 * source: a main line, an inner casing in the same color, and a wider white outer casing. The
 * points become a single LineString feature, and the source is built from it when the layer is
 * added. The three LineLayer objects are cached, so the color, width and dash setters restyle
 * those same objects through updateLayers. onAdd adds the source, then the main layer, then the
 * casings beneath it, and onRemove takes them away in reverse order.
 */
package com.evdetor.mobile.maps.layers

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSource
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.tracks.SurfaceGroup
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.util.ArgbColor
import logging.Logger2
import nl.snp.mobile.R

open class PolylineLayer(
    id: String,
    layer: MapLayer?,
    val points: List<LatLng>,
    private val color: ArgbColor? = null,
    val dashStyle: DashStyle = DashStyle.Solid,
    val roundCap: Boolean = false,
    override val layerIndex: MapLayer.LayerIndex = MapLayer.LayerIndex.PolylinesLow
) : MapLayer(id, layer) {

    enum class DashStyle {
        Solid,
        Dashed,
        Empty;

        companion object {
            /**
             * A null type, or any group other than Unpaved or Unknown, gives Solid. An Unknown
             * surface maps to Empty, which the main styler hides entirely.
             */
            fun fromSurfaceType(type: SurfaceType?): DashStyle {
                val group = type?.group
                return when (group) {
                    SurfaceGroup.Unpaved -> Dashed
                    SurfaceGroup.Unknown -> Empty
                    else -> Solid
                }
            }
        }
    }

    /**
     * When set, this takes precedence over lineColor in both the main and inner casing stylers.
     * The setter restyles only when the value actually changes.
     */
    var customColor: ArgbColor? = null
        set(value) {
            if (field != value) {
                field = value
                updateLayers()
            }
        }

    /**
     * When non-null, this replaces dashStyle in mainLayerStyler. For example, an override of Empty
     * hides the main line even though dashStyle is Solid.
     */
    var dashStyleOverride: DashStyle? = null
        set(value) {
            if (field != value) {
                field = value
                updateLayers()
            }
        }

    /**
     * All ids derive from id. For id "route", the ids are "route-source", "route-icase-layer" and
     * "route-ocase-layer".
     */
    protected val sourceId: String = "${id}-source"

    private val innerCasingLayerId: String = "${id}-icase-layer"
    private val outerCasingLayerId: String = "${id}-ocase-layer"

    /**
     * This is built once, on first access, with longitude first in each Point as GeoJSON requires.
     * A later onAdd reuses the same collection. Subclasses may override it to supply other
     * features.
     */
    protected open val featureCollection by lazy {
        val feature = Feature.fromGeometry(
            LineString.fromLngLats(
                points.map { Point.fromLngLat(it.longitude, it.latitude) }
            )
        )

        RWMap.addFeatureProperties(feature, RWMap.FeatureType.PolyLine, id)

        FeatureCollection.fromFeature(feature)

    }

    var lineColor: ArgbColor = color ?: ArgbColor.fromColorInt(R.color.route_line)
        set(value) {
            if (field != value) {
                field = value
                updateLayers()
            }
        }

    /**
     * Unlike the other setters, this one restyles on every assignment, even when the value is
     * unchanged. Both casing widths scale with it.
     */
    var lineWidth: Double = 1.0
        set(value) {
            field = value
            updateLayers()
        }

    /**
     * The casing layers are added in onAdd only while this is true. Its setter is private and is
     * never called here.
     */
    var casingEnabled: Boolean = true
        private set

    private var cachedMainLayer: LineLayer? = null
    private var cachedInnerCasingLayer: LineLayer? = null
    private var cachedOuterCasingLayer: LineLayer? = null
    /**
     * The main layer is created and styled on first access, then reused until clearLayers drops
     * the cache.
     */
    val mainLayer: LineLayer
        get() {
            val cached = cachedMainLayer
            if (cached != null) return cached
            val new = createMainLayer()
            cachedMainLayer = new
            return new
        }
    private val innerCasingLayer: LineLayer
        get() {
            val cached = cachedInnerCasingLayer
            if (cached != null) return cached
            val new = lineLayer(innerCasingLayerId, sourceId) {}.also { innerCasingStyler()(it) }
            cachedInnerCasingLayer = new
            return new
        }

    /**
     * This forgets the cached layer objects, so the next access builds new ones. onAdd calls it
     * when clear is true.
     */
    private fun clearLayers() {
        cachedMainLayer = null
        cachedInnerCasingLayer = null
        cachedOuterCasingLayer = null
    }

    /**
     * The main, inner casing and outer casing layers are cached, so styling them here touches
     * the objects that were added to the map.
     */
    protected fun updateLayers() {
        mainLayer.also { mainLayerStyler()(it) }
        innerCasingLayer.also { innerCasingStyler()(it) }
        createOuterCasingLayer().also { outerCasingStyler()(it) }
    }

    override fun onAdd(layerAbove: String, clear: Boolean) {
        if (clear) clearLayers()
        withStyle { style ->
            Logger2.debug("wasAdded ${this@PolylineLayer} ${id} map: $map")
            // If a source with this id already exists, it is left in place, so repeated onAdd
            // calls do not add it twice.
            if (style.getSource(sourceId) != null) {
                Logger2.debug("wasAdded: source ${sourceId} already added")
            } else style.addSource(
                geoJsonSource(sourceId) {
                    featureCollection(this@PolylineLayer.featureCollection)
                }
            )

            if (style.getLayer(layerId) != null) {
                Logger2.debug("wasAdded: layer ${layerId} already added")
            } else style.addLayerBelow(mainLayer, layerAbove)

            // Casing layers sit below the main line: inner casing first, outer casing beneath it
            if (casingEnabled) {
                // Order matters here: the inner casing goes below the main layer, and the outer
                // casing goes below the inner casing. The outer layer's anchor therefore has to
                // exist before it is added.
                if (style.getLayer(innerCasingLayerId) != null) {
                    Logger2.debug("wasAdded: layer ${innerCasingLayerId} already added")
                } else style.addLayerBelow(innerCasingLayer, layerId)

                if (style.getLayer(outerCasingLayerId) != null) {
                    Logger2.debug("wasAdded: layer ${outerCasingLayerId} already added")
                } else style.addLayerBelow(createOuterCasingLayer(), innerCasingLayerId)
            }

            // This reapplies the current width, color and dash values, which also covers layers
            // that already existed on the style.
            updateLayers()
        }
    }

    override fun onRemove() {
        withStyle { style ->
            style.getLayer(outerCasingLayerId)?.also { style.removeStyleLayer(outerCasingLayerId) }
            style.getLayer(innerCasingLayerId)?.also { style.removeStyleLayer(innerCasingLayerId) }
            style.getLayer(layerId)?.also { style.removeStyleLayer(layerId) }

            style.getSource(sourceId)?.also { style.removeStyleSource(sourceId) }
        }
    }

    private fun createMainLayer(): LineLayer =
        lineLayer(layerId, sourceId) {}.also { mainLayerStyler()(it) }

    /**
     * The elvis operator binds looser than the also calls, so only a newly built layer is styled
     * and cached; a cached layer is returned unchanged.
     */
    private fun createOuterCasingLayer(): LineLayer =
        cachedOuterCasingLayer ?: lineLayer(outerCasingLayerId, sourceId) {}.also { outerCasingStyler()(it)  }
            .also { cachedOuterCasingLayer = it }

    /**
     * With lineWidth 2, the white outer casing is 10 wide. It shows as a border around the 6-wide
     * inner casing.
     */
    private fun outerCasingStyler(): LineLayer.() -> Unit = {
        lineWidth(this@PolylineLayer.lineWidth * 5.0)
        lineColor("#FFFFFF")
        if (roundCap) {
            lineCap(LineCap.ROUND)
        }
    }

    /**
     * The inner casing draws two strokes of width lineWidth on either side of a gap of lineWidth.
     * With width 2, that spans 6 in total, and the main line fills the gap.
     */
    private fun innerCasingStyler(): LineLayer.() -> Unit = {
        lineWidth(this@PolylineLayer.lineWidth)
        lineGapWidth(this@PolylineLayer.lineWidth)
        lineColor(customColor?.argb ?: this@PolylineLayer.lineColor.argb)

        if (roundCap) {
            lineCap(LineCap.ROUND)
        }
    }

    /**
     * Dash lengths are in units of line width. A Dashed line of width 2 gives 2-long dashes with
     * 6-long gaps, [1.0] draws a solid line, and Empty sets visibility to NONE.
     */
    protected open fun mainLayerStyler(): LineLayer.() -> Unit = {
        lineCap(LineCap.ROUND)
        lineWidth(this@PolylineLayer.lineWidth)
        lineColor(customColor?.argb ?: this@PolylineLayer.lineColor.argb)
        lineDasharray(
            if (dashStyleOverride ?: dashStyle == DashStyle.Dashed)
                listOf(1.0, 3.0)
            else
                listOf(1.0)
        )
        visibility(if (dashStyleOverride ?: dashStyle == DashStyle.Empty) Visibility.NONE else Visibility.VISIBLE)
    }
}
