/*
 * Draws one map marker for the item that subclasses locate through getLatLng. onAdd creates the
 * icon image, a GeoJSON source holding at most one point, and a symbol layer reading that source;
 * each is created only if it is missing. Setting item rebuilds the source's features, and onRemove
 * deletes all three style entries. Map taps resolve back to the item through resolveItem.
 */
package app.maplayers

import androidx.annotation.DrawableRes
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.maps.layers.MapLayer
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSource
import com.mapbox.maps.extension.style.sources.getSourceAs

/**
 * Shows one item as a marker with the drawable [iconRes], turned by [rotation] degrees. A
 * [visible] marker is drawn even where it overlaps other symbols. Setting [item] moves the marker;
 * a null item, or one without a position, shows nothing.
 */
abstract class SingleItemLayer<T : Any>(
    id: String,
    layer: MapLayer?,
    @DrawableRes private val iconRes: Int,
    private val visible: Boolean = false,
    private val rotation: Double = 0.0,
    override val layerIndex: MapLayer.LayerIndex = MapLayer.LayerIndex.AnnotationsHigh,
) : ItemLayer<T>(id, layer) {
    /**
     * Both ids are derived from the layer id, e.g. id "poi" gives "poi-source" and "poi-icon", so
     * each instance needs a distinct id.
     */
    private val sourceId = "$id-source"
    private val imageId = "$id-icon"

    var item: T? = null
        set(value) {
            field = value
            // Before onAdd has created the source, getSourceAs finds nothing and the update is
            // skipped; onAdd then builds the source from the current state. The position comes
            // from getLatLng, not from item itself.
            withStyle { style -> style.getSourceAs<GeoJsonSource>(sourceId)?.featureCollection(featureCollection()) }
        }

    abstract fun getLatLng(): LatLng?

    abstract fun isSelectable(): Boolean

    /**
     * A tap yields the item only if the layer is selectable and the feature is a marker carrying
     * this layer's id, which featureCollection stamps on the point.
     */
    override fun resolveItem(feature: RWMap.MapFeature): T? =
        item?.takeIf { isSelectable() && feature.type == RWMap.FeatureType.Marker && feature.id == id }

    /**
     * listOfNotNull turns a null position into an empty collection, so the marker disappears while
     * the source stays in place.
     */
    private fun featureCollection(): FeatureCollection =
        FeatureCollection.fromFeatures(listOfNotNull(getLatLng()?.let { latLng ->
            ClusteredMarkerLayer.pointFeature(latLng).also { RWMap.addFeatureProperties(it, RWMap.FeatureType.Marker, id) }
        }))

    override fun onAdd(layerAbove: String, wasAdded: Boolean) {
        withStyle { style ->
            if (!style.hasStyleImage(imageId)) {
                // drawableImage returns a function, which is invoked here to produce the image.
                style.addImage(imageId, ClusteredMarkerLayer.drawableImage(iconRes)())
            }
            if (style.getSource(sourceId) == null) {
                style.addSource(geoJsonSource(sourceId) { featureCollection(featureCollection()) })
            }
            // Because every entry is checked before it is added, calling onAdd again does not
            // duplicate the image, the source or the layer. The layer is inserted below
            // layerAbove.
            if (style.getLayer(layerId) == null) {
                style.addLayerBelow(symbolLayer(layerId, sourceId) {
                    iconImage(imageId)
                    iconAllowOverlap(visible)
                    // With the BOTTOM anchor, the icon's bottom edge sits on the point.
                    iconAnchor(IconAnchor.BOTTOM)
                    iconRotate(rotation)
                }, layerAbove)
            }
        }
    }

    /**
     * The layer is removed first, then the source it reads from and the image it draws.
     */
    override fun onRemove() {
        withStyle { style ->
            style.removeStyleLayer(layerId)
            style.removeStyleSource(sourceId)
            style.removeStyleImage(imageId)
        }
    }
}
