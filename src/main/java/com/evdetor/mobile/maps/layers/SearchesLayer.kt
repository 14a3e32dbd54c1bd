/*
 * Shows bounds search results on the map as thin polylines with start markers, and highlights one
 * selected result. Polylines and results are stored under the key "<layer id>-<result path>".
 * setSearchResults compares incoming items with those keys to add or remove polyline sublayers.
 * selectResult swaps the start markers for a single highlight icon, dims the other tracks and
 * draws a raised polyline with arrows and mileage. Arrow and mileage visibility follows model
 * preference flows, which are collected in a job started in onAdd and cancelled in onRemove.
 */
package com.evdetor.mobile.maps.layers

import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import app.maplayers.ClusteredMarkerLayer
import app.maplayers.ItemLayer
import app.maplayers.MileageLayer
import app.maplayers.TrackArrowLayer
import app.maps.prefs.MapModelPrefs
import app.maps.prefs.RouteMapViewModel
import com.mapbox.geojson.Feature
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.TrouteIdentifier
import com.evdetor.mobile.lib.model.searches.BoundsSearchResult
import com.evdetor.mobile.lib.util.ArgbColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import nl.snp.mobile.R

class SearchesLayer(id: String, model: RouteMapViewModel) : ItemLayer<BoundsSearchResult>(id, null) {
    private class StartIconLayer(id: String, layer: MapLayer?, selected: Boolean = false) : ClusteredMarkerLayer<BoundsSearchResult>(id, layer, selected) {
        override fun createIcon(item: BoundsSearchResult): Pair<String, () -> Bitmap> {
            return Pair(id, drawableImage(R.drawable.marker_start))
        }

        /**
         * Prefixing the sublayer id keeps marker ids distinct between the starts and highlight
         * layers for the same result; a null result id puts the text "null" in the id.
         */
        override fun featureId(item: BoundsSearchResult): String = "$id-${item.id?.path}"

        override fun createFeature(item: BoundsSearchResult, id: String): Feature {
            // The marker sits on the first non-null position of the simplified polyline, falling
            // back to LatLng(0.0, 0.0) when there is none.
            val lng = item.simplifiedPolyline.firstNotNullOfOrNull { it.pos } ?: LatLng(0.0, 0.0)
            return pointFeature(lng)
        }

        override val layerIndex: MapLayer.LayerIndex
            get() = MapLayer.LayerIndex.AnnotationsHigh
    }

    enum class LayerType {
        MILEAGE,
        ARROWS
    }

    enum class SearchFeatureType {
        TrackLine,
        StartIcon,
    }

    private val startsLayer = StartIconLayer("$id-starts", this, true)
    private val highlightIconLayer = StartIconLayer("$id-hilight-icon", this)
    private val arrowsLayer = TrackArrowLayer("$id-hilight-arrows", this)
    private val mileageLayer = MileageLayer("$id-hilight-mileage", this)
    private var selectedLayer: PolylineLayer? = null

    /**
     * Both types start visible, and the stored values let onAdd restore the sublayers that were
     * visible before the layer was attached.
     */
    private val layerVisibility = LayerType.values().associateWith { true }.toMutableMap()
    private val layersByType: Map<LayerType, ClusteredMarkerLayer<*>> = mapOf(
        LayerType.MILEAGE to mileageLayer,
        LayerType.ARROWS to arrowsLayer
    )

    private fun applyLayerVisibility(type: LayerType, visible: Boolean) {
        // The state is stored even when no map is attached, so a later onAdd still honours it.
        layerVisibility[type] = visible

        map?.let { map ->
            layersByType.getValue(type).let {
                if (visible) map.addLayer(it)
                else map.removeLayerById(it.id)
            }
        }
    }

    private var prefJob: Job? = null

    private fun setupPrefListener() {
        // Cancelling first stops a repeated onAdd from leaving duplicate preference collectors
        // running.
        prefJob?.cancel()

        // The model is held weakly, so if it has been collected prefJob becomes null and
        // visibility keeps its last stored values.
        prefJob = getModel()?.let { model ->
            model.viewModelScope.launch(Dispatchers.Main) {
                // Both collectors are children of the launched job, so cancelling prefJob stops
                // both.
                model.mapController.showArrows.bindToLayer(this, LayerType.ARROWS)
                model.mapController.showMileage.bindToLayer(this, LayerType.MILEAGE)
            }
        }
    }

    /**
     * Each emitted Boolean adds or removes the matching sublayer while the collection runs in the
     * given scope.
     */
    private fun MapModelPrefs.Pref<Boolean>.bindToLayer(scope: CoroutineScope, layerType: LayerType) = flow.onEach {
        applyLayerVisibility(layerType, it)
    }.launchIn(scope)

    override fun onAdd(layerAbove: String, visible: Boolean) {
        setupPrefListener()

        map?.let { map ->
            map.addLayer(startsLayer)
            map.addLayer(highlightIconLayer)
            selectedLayer?.let { map.addLayer(it) }
            polylines.values.forEach { map.addLayer(it) }
            layersByType.forEach { (type, layer) ->
                if (layerVisibility[type] == true) {
                    map.addLayer(layer)
                }
            }
        }

    }

    override fun onRemove() {
        prefJob?.cancel()

        map?.let { map ->
            map.removeLayer(startsLayer)
            map.removeLayer(highlightIconLayer)
            selectedLayer?.let { map.removeLayer(it) }
            polylines.values.forEach { map.removeLayer(it) }
            // Arrows and mileage are removed whatever their stored visibility.
            layersByType.values.forEach { map.removeLayer(it) }
        }
    }

    private val polylines = HashMap<String, PolylineLayer>()
    private val features = HashMap<String, BoundsSearchResult>()
    private var selectedId: TrouteIdentifier? = null
    private val modelRef = WeakReference(model)

    fun setSearchResults(items: Collection<BoundsSearchResult>) {
        // Keys use the same format as selectedKey and the polyline layer ids, e.g. id "searches"
        // and path "a/b" give "searches-a/b".
        val newFeatures = items.map { "${id}-${it.id?.path}" }.toSet()
        val existingFeatures = features.keys

        val addedFeatures = newFeatures - existingFeatures
        // Both differences are new sets built before the loop below changes features, so removing
        // entries while iterating is fine.
        val removedFeatures = existingFeatures - newFeatures

        removedFeatures.forEach {
            polylines.remove(it)
            features.remove(it)
            // Removal by id works because each polyline layer was created with its key as its id.
            map?.removeLayerById(it)
        }

        items.forEach { item ->
            val key = "${id}-${item.id?.path}"

            // Results already on the map keep their existing layer and stored item.
            if (key in addedFeatures) {
                val polyline = item.simplifiedPolyline.map { it.pos }
                val customColor = ArgbColor.fromColorInt(R.color.searches_poly)
                val layer = PolylineLayer(key, this, polyline, customColor)
                layer.lineWidth = 0.75
                polylines[key] = layer
                features[key] = item
                map?.addLayer(layer)
            }
        }

        // This clears a selection whose result has disappeared; with no selection and no null-id
        // item it still runs, resetting markers and track colours.
        if (items.none { it.id == selectedId }) {
            selectResult(null)
        }

        val selectedKey = selectedKey()
        if (selectedKey != null) {
            features[selectedKey]?.let {
                // Clearing before setting forces the highlight icon to be rebuilt from the
                // possibly refreshed item.
                highlightIconLayer.setItems(emptyList())
                highlightIconLayer.setItems(listOf(it))
            }
        } else {
            startsLayer.setItems(items)
        }

    }


    fun findFeatureResult(feature: RWMap.MapFeature): Pair<SearchFeatureType, BoundsSearchResult>? {
        // A tapped polyline matches when its feature id equals a stored key; otherwise the tap is
        // tried as a start marker.
        if (feature.type == RWMap.FeatureType.PolyLine) {
            features[feature.id]?.let { return SearchFeatureType.TrackLine to it }
        }

        return startsLayer.resolveItem(feature)?.let { SearchFeatureType.StartIcon to it }
    }

    fun selectResult(id: TrouteIdentifier?) {
        selectedId = id

        val selectedKey = selectedKey()

        // clear old hilights
        selectedLayer?.let { map?.removeLayer(it) }
        selectedLayer = null
        // With no selection, or a key not in features, both sublayers get empty lists.
        arrowsLayer.setItems(selectedKey?.let { features[it]?.arrows }.orEmpty())
        mileageLayer.setItems(selectedKey?.let { features[it]?.mileage }.orEmpty())

        // apply new hilights
        if (selectedKey != null) {
            // Every base track is dimmed, including the selected one, which is redrawn above at
            // PolylinesHigh.
            polylines.values.forEach { it.customColor = ArgbColor.fromColorInt(R.color.deselected_track) }

            features[selectedKey]?.let { result ->
                highlightIconLayer.setItems(listOf(result))
                startsLayer.setItems(emptyList())

                val points = result.simplifiedPolyline.map { it.pos }

                val polyline = PolylineLayer(
                    "$selectedKey-hilight-poly",
                    this,
                    points,
                    ArgbColor.fromColorInt(R.color.searches_poly),
                    layerIndex = MapLayer.LayerIndex.PolylinesHigh
                )

                map?.addLayer(polyline)
                selectedLayer = polyline
            }
        } else {
            highlightIconLayer.setItems(emptyList())
            startsLayer.setItems(features.values)
            // A null custom colour returns the tracks to their default colour.
            polylines.values.forEach { it.customColor = null }
        }
    }

    /**
     * Example: id "searches" and path "x/1" give "searches-x/1"; a null selection or path gives
     * null.
     */
    private fun selectedKey() = selectedId?.path?.let { "$id-$it" }

    private fun getModel() = modelRef.get()

    /**
     * Returns the start layer's cluster expansion result, passing the callback through.
     */
    fun handleFeatureTap(feature: RWMap.MapFeature, callback: (Long) -> Unit): Boolean = startsLayer.expandCluster(feature, callback)

    override fun resolveItem(feature: RWMap.MapFeature) = findFeatureResult(feature)?.second
}
