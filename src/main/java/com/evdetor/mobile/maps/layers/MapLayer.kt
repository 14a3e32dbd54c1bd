/*
 * Base class for map layers that tracks the RWMap it is attached to through a weak reference and
 * calls the subclass hooks onAdd and onRemove on attach and detach. withStyle and queryFeature
 * forward to the attached map and do nothing when there is none.
 */
package com.evdetor.mobile.maps.layers

import com.mapbox.maps.Style
import com.evdetor.mobile.fragments.maps.RWMap
import logging.Logger2
import java.lang.ref.WeakReference

abstract class MapLayer(val id: String, val parent: MapLayer?) {
    enum class LayerIndex {
        Highest,
        AnnotationsHigh,
        AnnotationsLow,
        PolylinesHigh,
        PolylinesMid,
        PolylinesLow,
        TilesHigh,
        TilesLow,
        None;

        /**
         * For example PolylinesMid, ordinal 4, gives "rw-delineator-4-PolylinesMid-layer".
         */
        val delineatorLayerId = "rw-delineator-${this.ordinal}-${this.name}-layer"
    }

    open val layerIndex: LayerIndex
        get() = LayerIndex.None

    open val layerId: String
        get() = "${id}-layer"

    /**
     * Stays true if the map was garbage-collected without removeFromMap, which is how onAdd can
     * receive wasAdded as true.
     */
    private var added: Boolean = false

    private var mapRef: WeakReference<RWMap?> = WeakReference(null)
    protected val map:RWMap?
        get() = mapRef.get()

    fun addToMap(rwMap: RWMap, below: String) {
        Logger2.debug("addToMap ${this} ${this.id} map: ${rwMap}")
        // Attaching to another map first asks that map to remove this layer; the attachment below
        // proceeds only if no map is referenced afterwards, and a second call with the same map
        // does nothing.
        this.map?.let { attachedMap ->
            if (attachedMap != rwMap) {
                Logger2.warn("addToMap: removing layer from different map before adding to specified map")
                attachedMap.removeLayer(this)
            } else {
                Logger2.debug("addToMap: layer already added to the specified map")
            }
        }

        if (this.map == null) {
            val wasAdded = added

            this.mapRef = WeakReference(rwMap)
            this.onAdd(below, wasAdded)

            added = true
        }
    }

    fun removeFromMap() {
        if (mapRef.get() != null) {
            // onRemove runs before the reference is cleared so subclasses can still reach the map.
            this.onRemove()

            added = false
            mapRef.clear()
        } else {
            Logger2.debug("removeFromMap: layer ${this.id} not previously added to a map")
        }
    }

    protected abstract fun onAdd(layerAbove: String, wasAdded: Boolean)
    protected abstract fun onRemove()

    protected fun withStyle(func: (Style) -> Unit) {
        mapRef.get()?.onStyleReady(func)
    }

    val isAttached: Boolean
        get() = mapRef.get() != null

    protected fun queryFeature(feature: RWMap.MapFeature, sourceId: String, callback: (Long) -> Unit): Boolean {
        // Returns false when detached; the callback runs only with a non-null result.
        return mapRef.get()?.expandCluster(feature, sourceId) { it?.let(callback) } ?: false
    }
}
