/*
 * Single-item layer whose item is itself a coordinate, drawn with a never-selectable marker.
 */
package app.maplayers

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.maps.layers.MapLayer

class LatLngLayer(id: String = "", layer: MapLayer?, resId: Int, visible: Boolean = false, rotation: Double = 0.0, index: MapLayer.LayerIndex = MapLayer.LayerIndex.AnnotationsHigh)
    : SingleItemLayer<LatLng>(id, layer, resId, visible, rotation, index) {
    override fun getLatLng(): LatLng? = item

    /**
     * Reads and writes the same item as getLatLng, so position and getLatLng always agree.
     */
    var position: LatLng?
        get() = item
        set(value) {
            item = value
        }

    final override fun isSelectable(): Boolean = false
}
