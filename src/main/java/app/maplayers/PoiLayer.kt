package app.maplayers

import android.graphics.Bitmap
import com.mapbox.geojson.Feature
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.markerRes
import com.evdetor.mobile.maps.layers.MapLayer

class PoiLayer(id: String, layer: MapLayer) : ClusteredMarkerLayer<POI>(id, layer) {
    override fun createIcon(item: POI): Pair<String, () -> Bitmap> =
            Pair(item.markerRes.toString(), FACTORY.iconLoader(item.markerRes))

    override fun toFeature(item: POI, id: String): Feature =
            FACTORY.pointFeature(item.position)

    /**
     * Equal POIs collapse to the same feature id.
     */
    override fun featureId(item: POI): String = "poi-${item.hashCode()}"
    override fun getLayerIndex(): LayerIndex = LayerIndex.AnnotationsLow
}
