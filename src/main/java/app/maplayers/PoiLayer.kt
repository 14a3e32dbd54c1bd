/*
 * Shows points of interest as clustered markers, each a plain point feature with an icon from its
 * marker drawable.
 */
package app.maplayers

import android.graphics.Bitmap
import com.mapbox.geojson.Feature
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.markerRes
import com.evdetor.mobile.maps.layers.MapLayer

class PoiLayer(id: String, layer: MapLayer?) : ClusteredMarkerLayer<POI>(id, layer) {
    /**
     * The icon id is the drawable resource number, so POIs with the same marker share one id.
     */
    override fun createIcon(item: POI): Pair<String, () -> Bitmap> =
            Pair(item.markerRes.toString(), drawableImage(item.markerRes))

    override fun createFeature(item: POI, id: String): Feature =
            pointFeature(item.position)

    override fun featureId(item: POI): String = "poi-${item.hashCode()}"
    override val layerIndex: LayerIndex get() = LayerIndex.AnnotationsLow
}
