/*
 * Draws a filled circle of a given radius around an optional center on a Mapbox style, using one
 * GeoJSON source that feeds three layers: a fill, a dashed outline and a wider case line.
 * setCenter and setRadius store the new value and push a rebuilt polygon into the source. onAdd
 * creates or refreshes the source and inserts the layers relative to a given layer, and onRemove
 * deletes them again. The three layer objects are built once, when the object is constructed, and
 * take their colors and widths from the property values at that point.
 */
package app.maplayers

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.FillLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.fillLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.util.ArgbColor
import com.evdetor.mobile.maps.layers.MapLayer
import com.mapbox.turf.TurfTransformation
import nl.snp.mobile.R

class RadiusCircleLayer(id: String, layer: MapLayer?) : MapLayer(id, layer) {
    override val layerIndex: LayerIndex
        get() = LayerIndex.AnnotationsLow

    private var radiusMeters = 0.0
    private var center: LatLng? = null

    /**
     * All three layers read this one source, so a single feature update redraws the fill, outline
     * and case line together.
     */
    private val sourceId = "${id}-source"

    var fillColor = ArgbColor.fromColorInt(R.color.gray_inspect_fill)
        private set
    var lineColor = ArgbColor.fromColorInt(R.color.black)
        private set
    var lineWidth = 2.0
        private set

    private var fillLayer: FillLayer? = null
    /**
     * fillLayer is still null while this initializer runs, so the elvis always creates a new
     * layer, styles it and records it in fillLayer; outline and caseLine below follow the same
     * pattern.
     */
    private val fill = fillLayer ?: fillLayer(layerId, sourceId) {}.also {
        fillStyle()(it)
        fillLayer = it
    }

    private val outlineLayerId = "${layerId}-line"
    private var outlineLayer: LineLayer? = null
    private val outline = outlineLayer ?: lineLayer(outlineLayerId, sourceId) {}.also {
        outlineLineStyle()(it)
        outlineLayer = it
    }

    private val caseLayerId = "${layerId}-case"
    private var caseLayer: LineLayer? = null
    private val caseLine = caseLayer ?: lineLayer(caseLayerId, sourceId) {}.also {
        caseLineStyle()(it)
        caseLayer = it
    }

    private fun buildFeatureCollection(): FeatureCollection {
        // listOfNotNull yields zero or one feature, so a null center gives an empty collection,
        // which clears the circle. Otherwise Turf approximates the circle with a 100-step polygon;
        // a 500 m radius, for example, gives vertices each 500 m from the center.
        return FeatureCollection.fromFeatures(
            listOfNotNull(center).map { latLng ->
                Feature.fromGeometry(
                    TurfTransformation.circle(
                        Point.fromLngLat(latLng.longitude, latLng.latitude),
                        radiusMeters,
                        100,
                        "meters"
                    )
                )
            }
        )
    }

    fun setCenter(center: LatLng?) {
        // Equal values are skipped, so the polygon is not rebuilt and resent.
        if (this.center != center) {
            this.center = center
            refreshSource()
        }
    }

    fun setRadius(radius: Double) {
        if (radiusMeters != radius) {
            radiusMeters = radius
            refreshSource()
        }
    }

    private fun refreshSource() {
        // If the source hasn't been added yet, the safe call does nothing, and onAdd uses the
        // stored center and radius when it builds the source.
        withStyle { style ->
            style.getSourceAs<GeoJsonSource>(sourceId)?.featureCollection(buildFeatureCollection())
        }
    }

    override fun onAdd(layerAbove: String, reattach: Boolean) {
        if (reattach) {
            fillLayer = null
            outlineLayer = null
            caseLayer = null
        }

        withStyle { style ->
            val geoSource = style.getSourceAs<GeoJsonSource>(sourceId)
            if (geoSource != null) {
                geoSource.featureCollection(buildFeatureCollection())
            } else {
                style.addSource(geoJsonSource(sourceId) { featureCollection(buildFeatureCollection()) })
            }

            // The outline is inserted first because the case and fill layers are placed relative
            // to it. Each of those goes directly below the outline, so from the top the stack is
            // outline, fill, then case line. The existence checks keep a repeated onAdd from
            // adding a layer twice.
            if (style.getLayer(outlineLayerId) == null) { style.addLayerBelow(outline, layerAbove) }
            if (style.getLayer(caseLayerId)   == null) { style.addLayerBelow(caseLine, outlineLayerId) }
            if (style.getLayer(layerId)       == null) { style.addLayerBelow(fill, outlineLayerId) }
        }
    }

    private fun fillStyle(): FillLayer.() -> Unit = {
        fillColor(this@RadiusCircleLayer.fillColor.argb)
    }

    private fun outlineLineStyle(): LineLayer.() -> Unit = {
        lineColor(this@RadiusCircleLayer.lineColor.argb)
        lineWidth(this@RadiusCircleLayer.lineWidth)
        lineDasharray(listOf(6.0, 4.0))
    }

    private fun caseLineStyle(): LineLayer.() -> Unit = {
        lineColor(ArgbColor.fromInt(-1).argb)
        lineWidth(this@RadiusCircleLayer.lineWidth * 2)
    }

    override fun onRemove() {
        // The layers are removed before the source they read from. Each removal is guarded, so a
        // call when nothing was added has nothing to do.
        withStyle { style ->
            if (style.styleLayerExists(layerId)) {
                style.removeStyleLayer(layerId)
            }
            if (style.styleLayerExists(outlineLayerId)) {
                style.removeStyleLayer(outlineLayerId)
            }
            if (style.styleLayerExists(caseLayerId)) {
                style.removeStyleLayer(caseLayerId)
            }
            if (style.styleSourceExists(sourceId)) {
                style.removeStyleSource(sourceId)
            }
        }
    }
}
