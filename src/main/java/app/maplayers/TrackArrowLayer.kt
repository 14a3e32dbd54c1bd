/*
 * Renders track direction arrows as map symbols within ClusteredMarkerLayer, with one point
 * feature per TrackArrow. createFeature stores each arrow's rotation and visibleAbove value as
 * feature properties. The symbol layer from getIconLayer reads these back to turn the shared arrow
 * icon and to hide each arrow until the map zoom passes its threshold.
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
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.evdetor.mobile.lib.model.tracks.TrackArrow
import com.evdetor.mobile.maps.layers.MapLayer
import nl.snp.mobile.R

class TrackArrowLayer(
    id: String,
    parent: MapLayer,
) : ClusteredMarkerLayer<TrackArrow>(id, parent) {
    override val layerIndex = LayerIndex.AnnotationsLow

    companion object {
        private const val KEY_ROTATION = "rw.p.r"
        private const val KEY_Z = "rw.p.z"
        private const val ICON_KEY = "rwgps-icon-arrow"
    }

    override fun getIconLayer(): SymbolLayer {
            return symbolLayer(layerId, sourceId) {
                iconImage(ICON_KEY)
                iconAllowOverlap(true)
                // Rotation comes from the per-feature property that createFeature writes. MAP
                // rotation and pitch alignment keep the arrow turned relative to the map and lying
                // flat when the map is pitched.
                iconRotate(get { literal(KEY_ROTATION) })

                iconAnchor(IconAnchor.CENTER)
                iconRotationAlignment(IconRotationAlignment.MAP)
                iconPitchAlignment(IconPitchAlignment.MAP)
            }
                .filter(
                    gt {
                        zoom()
                        get { literal(KEY_Z) }
                    }
                )
        }

    override fun createFeature(item: TrackArrow, id: String): Feature {
        return pointFeature(item.position).apply {
            addNumberProperty(KEY_ROTATION, item.rotation)
            addNumberProperty(KEY_Z, item.visibleAbove)
        }
    }

    override fun featureId(item: TrackArrow): String {
        // Arrows with the same position, rotation and threshold get the same id.
        return "arr-${item.position.latitude},${item.position.longitude}-${item.rotation}-${item.visibleAbove}"
    }

    override fun createIcon(item: TrackArrow): Pair<String, () -> Bitmap> {
        // Every item returns the same key, so all arrows reference one image.
        return Pair(ICON_KEY, drawableImage(R.drawable.ic_directional_map_black_14dp))
    }
}
