/*
 * Base for map layers that turn a map feature back into a typed item, or null.
 */
package app.maplayers

import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.maps.layers.MapLayer

abstract class ItemLayer<T>(id: String, layer: MapLayer?) : MapLayer(id, layer) {
    abstract fun resolveItem(feature: RWMap.MapFeature): T?
}
