/*
 * Keeps a Mapbox GeoJSON source in step with a set of items, one marker feature per item id, and
 * can cluster them, drawing a circle and a count label above the icon layer. setItems rebuilds the
 * entry map, removes style images no longer referenced, updates the source and then starts
 * refreshClusters. A background ImageLoaderThread builds icon bitmaps into pendingImages, and
 * refreshClusters, run on the main-looper handler, moves them into the style through
 * addPendingImages. While icons are still missing, refreshClusters polls again after a delay that
 * doubles from 20 ms up to 1000 ms. A feature enters the source only once its image id is in
 * loadedImageIds, so markers appear as their icons arrive.
 */
package app.maplayers

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import app.resources2.AppUtils
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.has
import com.mapbox.maps.extension.style.expressions.dsl.generated.not
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.generated.circleLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.getSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.util.BitmapUtils
import com.evdetor.mobile.lib.util.postDelayedAction
import com.evdetor.mobile.maps.layers.MapLayer
import logging.Logger2
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.min

/**
 * Subclasses supply each item's feature id, geometry and icon; clusterEnabled is read only when
 * the source is first created.
 */
abstract class ClusteredMarkerLayer<T: Any>(id: String, layer: MapLayer?, private val clusterEnabled: Boolean = false) : ItemLayer<T>(id, layer) {
    companion object {
        /**
         * Returns a deferred generator, so the drawable becomes a bitmap only when the loader
         * thread calls it.
         */
        fun drawableImage(res: Int): () -> Bitmap {
            return { BitmapUtils.drawableToBitmap(AppUtils.getDrawable(res)) }
        }

        /**
         * GeoJSON points take longitude first, so the LatLng fields are passed in that order.
         */
        fun pointFeature(latLng: LatLng): Feature {
            return Feature.fromGeometry(Point.fromLngLat(latLng.longitude, latLng.latitude))
        }
    }

    /**
     * One per feature id; item is replaced on each setItems call, while feature, imageId and the
     * generator stay as built when the id was first seen.
     */
    private class FeatureEntry<T : Any>(
        var item: T,
        val feature: Feature,
        val imageId: String,
        val imageGenerator: () -> Bitmap,
    )

    private var loader: ImageLoaderThread? = null
    private val features: HashMap<String, FeatureEntry<T>> = hashMapOf()
    /**
     * Image ids already added to the style; addSourceAndLayers puts a feature in the source only
     * if its image id is in this set.
     */
    private val loadedImageIds: MutableSet<String> = mutableSetOf()

    // Images finished by the loader thread, waiting to be added to the style on the main thread.
    private val pendingImages = LinkedBlockingQueue<Pair<String, Bitmap>>()
    /**
     * Drained bitmaps are staged here until addPendingImages copies them into the style, and the
     * map is cleared after each such pass.
     */
    private val pendingImageMap = LinkedHashMap<String, Bitmap>()

    /**
     * The icon layer is inserted below this layer id, which onAdd sets.
     */
    private var layerAbove: String = ""

    protected val sourceId: String = "$id-source"

    private val logTag = javaClass.simpleName

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Polling delay for refreshClusters: reset to 20 when a new loader starts, doubled up to 1000
     * while the running loader is still busy.
     */
    private var delayMillis: Long = 20
    
    private val circleLayerId: String = "${layerId}-cluster-circles"
    private val labelLayerId: String = "${layerId}-cluster-labels"

    val isClusterEnabled: Boolean get() = clusterEnabled

    protected abstract fun featureId(item: T): String

    /**
     * Convert a map feature into an internal item representation
     */
    override fun resolveItem(feature: RWMap.MapFeature): T? {
        // Only Marker features whose id is currently in the map resolve to an item; every other
        // case gives null.
        return if (feature.type == RWMap.FeatureType.Marker && features.containsKey(feature.id)) features[feature.id]!!.item else null
    }

    protected abstract fun createFeature(item: T, id: String): Feature

    /**
     * Display the given items, replacing all existing ones.
     */
    open fun setItems(items: Collection<T>) {
        Logger2.d("notify: $id: ${items.size} items")
        val seenItemIds: MutableSet<String> = mutableSetOf()
        items.forEach {
            val itemId = featureId(it)
            // For a known id the existing entry is kept, so createIcon and createFeature run only
            // for new ids, and an item that changes under the same id keeps its first feature and
            // icon.
            val entry = features.getOrPut(itemId) {
                val (imageId, imageGenerator) = createIcon(it)
                val feature = createFeature(it, itemId)
                RWMap.addFeatureProperties(feature, RWMap.FeatureType.Marker, itemId)
                feature.addStringProperty("iid", imageId)
                FeatureEntry(it, feature, imageId, imageGenerator)
            }
            entry.item = it
            // Duplicates are only logged; the later item ends up in entry.item.
            if (!seenItemIds.add(itemId)) { Logger2.w("Duplicate item passed to notify: ${it::class.java.simpleName} $itemId") }
        }

        // Remove all items no longer in the source set from our map
        features.keys.retainAll(seenItemIds)

        // Remove all images no longer/soon to be in the source set from the style
        val currentImageIds = features.values.map { it.imageId }
        // An image still used by any remaining entry is kept, even when several features share it.
        val toRemove = loadedImageIds - currentImageIds
        if (toRemove.isNotEmpty()) {
            withStyle {
                toRemove.forEach { imageId ->  it.removeStyleImage(imageId) }
            }
        }
        loadedImageIds.removeAll(toRemove)

        // Make the source and rendering layers reflect the new item set
        addSourceAndLayers()

        // Generate all "not yet loaded..." images in the background
        refreshClusters(true)
    }

    protected open fun getIconLayer(): SymbolLayer {
        return symbolLayer(layerId, sourceId) {
            // Each icon is named by the feature's "iid" property, which setItems sets to the image
            // id.
            iconImage(get { literal("iid") })
            iconAllowOverlap(true)
            iconAnchor(IconAnchor.BOTTOM)
            iconRotationAlignment(IconRotationAlignment.VIEWPORT)
            iconPitchAlignment(IconPitchAlignment.VIEWPORT)
            // Cluster features carry point_count, so this filter leaves them to the circle and
            // label layers.
            filter(not { has { literal("point_count") } })
        }
    }

    protected open fun getClusterCircleLayer(): CircleLayer {
        return circleLayer(circleLayerId, sourceId) {
            circleColor("#069357")
            circleOpacity(0.9)
            circleRadius(14.0)
            circleStrokeColor(Color.WHITE)
            circleStrokeWidth(2.0)
            filter(has { literal("point_count") })
        }
    }

    protected open fun getClusterLabelLayer(): SymbolLayer {
        return symbolLayer(labelLayerId, sourceId) {
            textField(get { literal("point_count") })
            textFont(listOf("Open Sans Bold"))
            textSize(13.0)
            textColor("#FFFFFF")
            textIgnorePlacement(true)
            textAllowOverlap(true)
            filter(has { literal("point_count") })
        }
    }

    override fun onAdd(layerAbove: String, onTop: Boolean) {
        this.layerAbove = layerAbove

        addSourceAndLayers()
        refreshClusters(true)
    }

    /**
     * Calling refreshClusters first drops any scheduled refresh and, once the layer is detached,
     * cancels the loader and clears queued images before the style objects go.
     */
    override fun onRemove() {
        refreshClusters(true)

        // Each removal is guarded by a lookup, so a layer or source that is absent is skipped.
        withStyle {
            it.getLayer(layerId)?.let { _ ->
                it.removeStyleLayer(layerId)
            }
            it.getLayer(circleLayerId)?.let { _ ->
                it.removeStyleLayer(circleLayerId)
            }
            it.getLayer(labelLayerId)?.let { _ ->
                it.removeStyleLayer(labelLayerId)
            }
            it.getSource(sourceId)?.let { _ ->
                it.removeStyleSource(sourceId)
            }
            for (id in loadedImageIds) {
                it.removeStyleImage(id)
            }
            loadedImageIds.clear()
        }
    }

    protected abstract fun createIcon(item: T): Pair<String, () -> Bitmap>

    /**
     * Queries [feature] against this layer's source.
     */
    open fun expandCluster(feature: RWMap.MapFeature, callback: (Long) -> Unit): Boolean {
        // Both the returned Boolean and the value passed to callback come from
        // ItemLayer.queryFeature.
        return super.queryFeature(feature, sourceId, callback)
    }

    /**
     * Runs the generators in order off the main thread, checking cancellation before and after
     * each bitmap so a replaced loader stops queuing results.
     */
    private inner class ImageLoaderThread(private val toLoad: List<Pair<String, () -> Bitmap>>) : Thread() {
        @Volatile private var cancelled = false

        override fun run() {
            toLoad.forEach {
                if (cancelled) { return }
                val img = it.second()
                if (cancelled) { return }
                pendingImages.add(it.first to img)
            }
        }

        fun setCancelled(value: Boolean) {
            cancelled = value
        }
    }

    /**
     * force starts a fresh loader even if the current one is still running.
     */
    private fun refreshClusters(force: Boolean) {
        // Removes any earlier scheduled refresh, so only one polling chain is pending at a time.
        handler.removeCallbacksAndMessages(null)
        if (!isAttached) {
            loader?.setCancelled(true)
            pendingImages.clear()
            return
        }

        // Move finished images into the style, then load any that are still missing
        val newImages: MutableList<Pair<String, Bitmap>> = mutableListOf()
        pendingImages.drainTo(newImages)
        pendingImageMap.putAll(newImages)
        addPendingImages()

        // Ids that are staged but not yet in the style count as loaded, so they are not generated
        // a second time.
        val loaded: Set<String> = loadedImageIds + pendingImageMap.keys
        val needed = features.values.asSequence().filter {
            !loaded.contains(it.imageId)
        }.map { Pair(it.imageId, it.imageGenerator) }.distinctBy { it.first }.toList()

        if (needed.isNotEmpty()) {
            // Example: a new loader sets the delay to 20; if the next unforced poll finds it still
            // alive, the delay goes to 40, then 80, and so on, capped at 1000.
            if (force || loader?.isAlive != true) {
                loader?.setCancelled(true)
                loader = ImageLoaderThread(needed)
                loader?.start()
                delayMillis = 20
            } else {
                delayMillis = min(delayMillis * 2, 1000)
            }
            // Polling continues until no feature is left without a loaded or staged image.
            handler.postDelayedAction(delayMillis) {
                refreshClusters(false)
            }
        }
    }

    /**
     * Add the source and layers if they're not added to the style yet, and ensure that they reflect the current loadedImageIds set.
     */
    private fun addSourceAndLayers() {
        // Only features whose icon is already in the style are included, so no marker in the
        // source names an image the style lacks.
        withStyle {
            val features = FeatureCollection.fromFeatures(
                features.values.asSequence()
                    .filter { loadedImageIds.contains(it.imageId) }
                    .map { it.feature }
                    .toList()
            )

            // An existing source only receives the new collection; the cluster settings and the
            // layer order are set just once, when the source is created.
            when (val source = it.getSource(sourceId)) {
                is GeoJsonSource -> {
                    source.featureCollection(features)
                }
                else -> {
                    it.addSource(geoJsonSource(sourceId) {
                        featureCollection(features)
                        cluster(isClusterEnabled)
                        // Clustering stops above zoom 12 and groups points within a 37-pixel
                        // radius.
                        clusterMaxZoom(12)
                        clusterRadius(37)
                    })

                    if (it.getLayer(layerId) == null) {
                        // Stacking order: icons below layerAbove, cluster circles above the icons,
                        // labels above the circles.
                        it.addLayerBelow(getIconLayer(), layerAbove)
                    }
                    
                    // Add cluster layers on top of the icon layer
                    if (it.getLayer(circleLayerId) == null) {
                        it.addLayerAbove(getClusterCircleLayer(), layerId)
                    }
                    
                    if (it.getLayer(labelLayerId) == null) {
                        it.addLayerAbove(getClusterLabelLayer(), circleLayerId)
                    }
                }
            }
        }
    }

    private fun addPendingImages() {
        withStyle {
            // The filter's add both records each id in loadedImageIds and keeps only ids that were
            // not already there, so each image is added to the style once.
            val newLoaded = pendingImageMap.asSequence().filter { loadedImageIds.add(it.key) }
                .associate { it.key to it.value }
            if (newLoaded.isNotEmpty()) {
                Logger2.d("$logTag::addLoadedImages: Adding ${newLoaded.size} new images")
                newLoaded.forEach { (imageId, bmp) ->
                    it.addImage(imageId, bmp)
                }

                // Rebuilds the source so that features whose icons just arrived now appear.
                addSourceAndLayers()
            }
            pendingImageMap.clear()
        }
    }
}
