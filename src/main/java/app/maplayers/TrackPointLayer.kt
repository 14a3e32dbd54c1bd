/*
 * Single selectable marker placed at a control point's latLng; reverseZ moves it from the high to
 * the low annotation index.
 */
package app.maplayers

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.maps.layers.MapLayer

internal class TrackPointLayer(id: String = "", layer: MapLayer?, iconRes: Int, visible: Boolean = false, reverseZ: Boolean = false)
	: SingleItemLayer<ControlPoint>(id, layer, iconRes, visible, layerIndex = if (reverseZ) MapLayer.LayerIndex.AnnotationsLow else MapLayer.LayerIndex.AnnotationsHigh) {
	override fun getLatLng(): LatLng? = item?.latLng
	override fun isSelectable(): Boolean = true
}
