/*
 * Draws control points as marker icons through the clustered marker base layer, and shows them
 * only when the map is zoomed past a threshold. Each point becomes a point feature whose id is
 * built from its index and position. Every point uses the same icon image key, and the layer sits
 * at the high annotation index.
 */
package app.maplayers

import android.graphics.Bitmap
import com.mapbox.geojson.Feature
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.gt
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.evdetor.mobile.maps.layers.MapLayer
import nl.snp.mobile.R

class ControlPointLayer(
    id: String = "",
    parent: MapLayer,
    private val minZoom: Int = 10
) : ClusteredMarkerLayer<ControlPoint>(id, parent) {

    override fun getIconLayer(): SymbolLayer {
        return symbolLayer(layerId, sourceId) {
            iconImage(get { literal("iid") })
            iconAllowOverlap(true)
            iconAnchor(IconAnchor.CENTER)
            iconPitchAlignment(IconPitchAlignment.MAP)
        }.filter(gt {
            zoom()
            literal(minZoom.toDouble())
        })
    }

    override fun featureId(item: ControlPoint): String {
        // The id changes when the index or the position's hash changes, so a renumbered or moved
        // point gets a new feature id.
        return "cp-${item.index}-${item.latLng.hashCode()}-${R.drawable.ic_control_planner}"
    }

    override fun createFeature(item: ControlPoint, id: String): Feature =
        pointFeature(item.latLng)

    override fun createIcon(item: ControlPoint): Pair<String, () -> Bitmap> {
        // Returns the same image key for every item, so all control points share one icon entry.
        return "control-point-icon" to drawableImage(R.drawable.ic_control_planner)
    }

    override val layerIndex: LayerIndex
        get() = LayerIndex.AnnotationsHigh
}
