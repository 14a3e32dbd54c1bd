/*
 * Shows route cues as clustered point markers, with each cue drawn using its small asset drawable.
 */
package app.maplayers

import android.graphics.Bitmap
import com.mapbox.geojson.Feature
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.maps.layers.MapLayer
import nav.cues.smallAssetId

class CueLayer(
    id: String,
    parent: MapLayer
) : ClusteredMarkerLayer<Cue>(id, parent) {
    override val layerIndex = LayerIndex.AnnotationsLow

    override fun createIcon(item: Cue): Pair<String, () -> Bitmap> {
        val iconRes = item.smallAssetId
        // The drawable resource id, as a string, is the image key, so cues with the same asset
        // share a key.
        return Pair(iconRes.toString(), drawableImage(iconRes))
    }

    override fun createFeature(item: Cue, id: String): Feature =
        pointFeature(item.latLng)

    /**
     * Ids come from the cue's hashCode, so cues with equal hashes get the same feature id.
     */
    override fun featureId(item: Cue): String = "cue-${item.hashCode()}"
}
