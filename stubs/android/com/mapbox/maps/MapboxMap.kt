// Stands in for the Mapbox Maps SDK (com.mapbox.maps.MapboxMap): the map's camera (Web Mercator with
// 512-pixel tiles; bearing turns the map, pitch is kept but not projected), its style and the loading
// of styles, map events, and queries answered from the GeoJSON sources of the style's layers.
// mapbox:// styles load as empty styles (no Mapbox server here); asset:// styles are read from the
// app's assets (their sources and layers).
package com.mapbox.maps

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.bindgen.Value
import com.mapbox.common.Cancelable
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData
import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData
import com.mapbox.maps.extension.observable.eventdata.StyleLoadedEventData
import com.mapbox.maps.extension.style.StyleContract
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.layers.generated.FillLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.RasterLayer
import com.mapbox.maps.extension.style.layers.generated.SkyLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.RasterDemSource
import com.mapbox.maps.extension.style.sources.generated.RasterSource
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener
import com.mapbox.maps.plugin.delegates.listeners.OnMapIdleListener
import com.mapbox.maps.plugin.delegates.listeners.OnStyleLoadedListener
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

class MapboxMap internal constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var style: Style? = null
    private var styleGeneration = 0
    private val pendingStyleCallbacks = ArrayList<Style.OnStyleLoaded>()
    private val styleLoadedListeners = CopyOnWriteArrayList<OnStyleLoadedListener>()
    private val idleListeners = CopyOnWriteArrayList<OnMapIdleListener>()
    private val cameraListeners = CopyOnWriteArrayList<OnCameraChangeListener>()
    internal val clickListeners = CopyOnWriteArrayList<OnMapClickListener>()
    internal val longClickListeners = CopyOnWriteArrayList<OnMapLongClickListener>()
    private val cameraPlugin = CameraAnimationsPlugin(this)

    private var width = 0
    private var height = 0

    var cameraState: CameraState = CameraState(Point.fromLngLat(0.0, 0.0), EdgeInsets(0.0, 0.0, 0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    // ---- style ----

    /** The loaded style; null while none has loaded. */
    fun getStyle(): Style? = style

    /** Calls back with the style once one is loaded. */
    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        style?.let { onStyleLoaded.onStyleLoaded(it) } ?: pendingStyleCallbacks.add(onStyleLoaded)
    }

    @JvmOverloads
    fun loadStyleUri(styleUri: String, onStyleLoaded: Style.OnStyleLoaded? = null) =
        loadStyle(object : StyleContract.StyleExtension {
            override val styleUri = styleUri
            override val sources = emptyList<StyleContract.StyleSourceExtension>()
            override val layers = emptyList<StyleContract.StyleLayerExtension>()
            override val terrain: StyleContract.StyleTerrainExtension? = null
        }, onStyleLoaded)

    /**
     * Loads the style on the next turn of the main loop, as the SDK loads it in the background: the
     * old style is gone at once, and a load started before this one finished never reports.
     */
    @JvmOverloads
    fun loadStyle(styleExtension: StyleContract.StyleExtension, onStyleLoaded: Style.OnStyleLoaded? = null) {
        val generation = ++styleGeneration
        style = null
        onStyleLoaded?.let { pendingStyleCallbacks.add(it) }
        handler.post {
            if (generation != styleGeneration) return@post
            val loaded = Style(styleExtension.styleUri)
            readStyleJson(loaded)
            styleExtension.sources.forEach { it.bindTo(loaded) }
            styleExtension.layers.forEach { it.bindTo(loaded) }
            styleExtension.terrain?.bindTo(loaded)
            style = loaded
            val callbacks = pendingStyleCallbacks.toList()
            pendingStyleCallbacks.clear()
            callbacks.forEach { it.onStyleLoaded(loaded) }
            val now = System.currentTimeMillis()
            styleLoadedListeners.forEach { it.onStyleLoaded(StyleLoadedEventData(now, now)) }
            scheduleIdle()
        }
    }

    /** An asset:// style brings the sources and layers its JSON lists. */
    private fun readStyleJson(style: Style) {
        val uri = style.styleURI
        // A style at an http or https address also loads empty here, where the SDK would download
        // it.
        if (!uri.startsWith("asset://")) return
        val json = try {
            context.assets.open(uri.removePrefix("asset://")).bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            // An asset that is missing or not valid JSON leaves the style empty here and still
            // reports it as loaded, while the SDK reports a map loading error.
            return
        }
        json.optJSONObject("sources")?.let { sources ->
            for (id in sources.keys()) {
                val s = sources.getJSONObject(id)
                val tiles = s.optJSONArray("tiles")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
                val source = when (s.optString("type")) {
                    "raster" -> RasterSource.Builder(id).tiles(tiles).tileSize(s.optLong("tileSize", 512)).apply {
                        s.optString("url").takeIf { it.isNotEmpty() }?.let { url(it) }
                    }.build()
                    "raster-dem" -> RasterDemSource.Builder(id).tileSize(s.optLong("tileSize", 512)).build()
                    "geojson" -> GeoJsonSource.Builder(id).apply {
                        // Only data given inline as a JSON object is read. A data URL, which the
                        // SDK would fetch, leaves the source empty.
                        s.optJSONObject("data")?.let { data(it.toString()) }
                    }.build()
                    else -> null
                }
                source?.bindTo(style)
            }
        }
        json.optJSONArray("layers")?.let { layers ->
            for (i in 0 until layers.length()) {
                val l = layers.getJSONObject(i)
                val id = l.getString("id")
                val source = l.optString("source")
                val layer: Layer = when (val type = l.optString("type")) {
                    "line" -> LineLayer(id, source)
                    "symbol" -> SymbolLayer(id, source)
                    "circle" -> CircleLayer(id, source)
                    "fill" -> FillLayer(id, source)
                    "raster" -> RasterLayer(id, source)
                    "sky" -> SkyLayer(id)
                    else -> StyleJsonLayer(id, source.takeIf { it.isNotEmpty() }, type)
                }
                // From each layer's JSON only the layout visibility is read. Its filter, paint and
                // other layout properties are dropped, while the SDK applies them.
                if (l.optJSONObject("layout")?.optString("visibility") == "none") layer.visibility(Visibility.NONE)
                layer.bindTo(style)
            }
        }
    }

    /** A layer of a type this stand-in does not model (background, hillshade…), kept by id and type. */
    private class StyleJsonLayer(id: String, source: String?, private val type: String) : Layer(id, source) {
        override fun getType() = type
    }

    // ---- events ----

    fun addOnStyleLoadedListener(listener: OnStyleLoadedListener) { styleLoadedListeners.add(listener) }
    fun addOnMapIdleListener(listener: OnMapIdleListener) { idleListeners.add(listener) }
    fun addOnCameraChangeListener(listener: OnCameraChangeListener) { cameraListeners.add(listener) }

    private val idleRunnable = Runnable {
        val now = System.currentTimeMillis()
        idleListeners.forEach { it.onMapIdle(MapIdleEventData(now, now)) }
    }

    /** The map goes idle on the next turn of the main loop once a style is there. */
    private fun scheduleIdle() {
        handler.removeCallbacks(idleRunnable)
        // Idle comes on the next main-loop turn after any camera change or style load, without
        // waiting for tiles to render as the SDK does.
        if (style != null) handler.post(idleRunnable)
    }

    // ---- camera ----

    internal fun setSize(width: Int, height: Int) {
        if (width == this.width && height == this.height) return
        this.width = width
        this.height = height
        notifyCameraChanged()
    }

    fun setCamera(cameraOptions: CameraOptions) {
        val c = cameraState
        cameraState = CameraState(
            cameraOptions.center ?: c.center,
            cameraOptions.padding ?: c.padding,
            (cameraOptions.zoom ?: c.zoom).coerceIn(MIN_ZOOM, MAX_ZOOM),
            cameraOptions.bearing ?: c.bearing,
            (cameraOptions.pitch ?: c.pitch).coerceIn(0.0, 85.0),
        )
        notifyCameraChanged()
    }

    private fun notifyCameraChanged() {
        val now = System.currentTimeMillis()
        cameraListeners.forEach { it.onCameraChanged(CameraChangedEventData(now, null)) }
        scheduleIdle()
    }

    fun cameraAnimationsPlugin(function: CameraAnimationsPlugin.() -> Any?): Any? = cameraPlugin.function()

    /** The camera that shows the bounds inside the padded view at the given bearing and pitch. */
    @JvmOverloads
    fun cameraForCoordinateBounds(bounds: CoordinateBounds, padding: EdgeInsets? = null, bearing: Double? = null, pitch: Double? = null): CameraOptions {
        val p = padding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
        val sw = project(bounds.southwest, 0.0)
        val ne = project(bounds.northeast, 0.0)
        val spanX = max(ne[0] - sw[0], 1e-9)
        val spanY = max(sw[1] - ne[1], 1e-9)
        val availW = max(width - p.left - p.right, 1.0)
        val availH = max(height - p.top - p.bottom, 1.0)
        // The fit here ignores bearing and pitch, which are only handed through. Before the view
        // has a size, the free area counts as one pixel, which gives a low zoom. The SDK fits the
        // rotated, tilted view.
        val zoom = log2(min(availW / spanX, availH / spanY)).coerceIn(MIN_ZOOM, MAX_ZOOM)
        val center = unproject((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2, 0.0)
        return CameraOptions.Builder().center(center).padding(p).zoom(zoom).bearing(bearing ?: cameraState.bearing)
            .pitch(pitch ?: cameraState.pitch).build()
    }

    /** The screen pixel the camera's center is drawn at: the middle of the padded view. */
    private fun centerPixel(): DoubleArray {
        val p = cameraState.padding
        return doubleArrayOf(p.left + (width - p.left - p.right) / 2, p.top + (height - p.top - p.bottom) / 2)
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
        val z = cameraState.zoom
        val w = project(coordinate, z)
        val c = project(cameraState.center, z)
        val b = Math.toRadians(-cameraState.bearing)
        val dx = w[0] - c[0]
        val dy = w[1] - c[1]
        val cp = centerPixel()
        return ScreenCoordinate(cp[0] + dx * cos(b) - dy * sin(b), cp[1] + dx * sin(b) + dy * cos(b))
    }

    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val z = cameraState.zoom
        val cp = centerPixel()
        val b = Math.toRadians(cameraState.bearing)
        val dx = pixel.x - cp[0]
        val dy = pixel.y - cp[1]
        val c = project(cameraState.center, z)
        return unproject(c[0] + dx * cos(b) - dy * sin(b), c[1] + dx * sin(b) + dy * cos(b), z)
    }

    fun coordinatesForPixels(pixels: List<ScreenCoordinate>): List<Point> = pixels.map { coordinateForPixel(it) }

    // ---- queries ----

    /**
     * Answers on the main thread with the features of the visible line, symbol, circle and fill
     * layers (top layer first) whose GeoJSON source features fall in the queried screen area and
     * pass the layer's filter.
     */
    fun queryRenderedFeatures(geometry: RenderedQueryGeometry, options: RenderedQueryOptions, callback: QueryFeaturesCallback): Cancelable {
        // The filter in RenderedQueryOptions is ignored here, while the SDK applies it. Only
        // layerIds and each layer's own filter narrow the result.
        var cancelled = false
        handler.post {
            if (cancelled) return@post
            val found = ArrayList<QueriedFeature>()
            val current = style
            if (current != null) {
                val box = geometry.screenBox
                for (layer in current.layerObjects.asReversed()) {
                    if (options.layerIds != null && layer.layerId !in options.layerIds) continue
                    if (layer.visibility == Visibility.NONE) continue
                    if (layer !is LineLayer && layer !is SymbolLayer && layer !is CircleLayer && layer !is FillLayer) continue
                    val source = layer.sourceId?.let { current.styleSourceObject(it) } as? GeoJsonSource ?: continue
                    // A circle's hit area widens only by a plain numeric circle-radius. Symbols
                    // are hit only at their anchor point, not at the drawn icon or text as in the
                    // SDK.
                    val slop = if (layer is CircleLayer) (layer.getProperty("circle-radius") as? Double ?: 0.0) else 0.0
                    for (feature in renderedFeatures(source, cameraState.zoom)) {
                        if (layer.filter?.evaluate(feature, cameraState.zoom)?.let { it == true } == false) continue
                        if (hits(feature, box, slop)) found.add(QueriedFeature(feature, source.sourceId, null, Value.nullValue()))
                    }
                }
            }
            callback.run(ExpectedFactory.createValue(found))
        }
        return Cancelable { cancelled = true }
    }

    /** For a cluster feature of a clustered source: the zoom at which the cluster splits apart. */
    fun getGeoJsonClusterExpansionZoom(sourceIdentifier: String, cluster: Feature, callback: QueryFeatureExtensionCallback) {
        handler.post {
            val source = style?.styleSourceObject(sourceIdentifier) as? GeoJsonSource
            val id = cluster.getNumberProperty("cluster_id")?.toLong()
            if (source == null || id == null) {
                callback.run(ExpectedFactory.createError("No cluster $id in source $sourceIdentifier"))
                return@post
            }
            val leader = (id shr 5).toInt()
            val clusterZoom = id and 31
            val size = clusterGroups(source, clusterZoom.toDouble()).firstOrNull { leader in it }?.size ?: 0
            var zoom = clusterZoom + 1
            while (zoom <= source.clusterMaxZoom && (clusterGroups(source, zoom.toDouble()).firstOrNull { leader in it }?.size ?: 0) >= size) zoom++
            callback.run(ExpectedFactory.createValue(FeatureExtensionValue(Value.valueOf(zoom), null)))
        }
    }

    /** The features as drawn at a zoom: a clustered source's nearby points merged into cluster features. */
    private fun renderedFeatures(source: GeoJsonSource, zoom: Double): List<Feature> {
        val features = source.features()
        val z = floor(zoom)
        if (!source.cluster || z > source.clusterMaxZoom) return features
        val out = ArrayList<Feature>()
        val grouped = HashSet<Int>()
        for (group in clusterGroups(source, z)) {
            grouped.addAll(group)
            if (group.size == 1) {
                out.add(features[group[0]])
                continue
            }
            val points = group.map { features[it].geometry() as Point }
            val cluster = Feature.fromGeometry(Point.fromLngLat(points.map { it.longitude() }.average(), points.map { it.latitude() }.average()))
            cluster.addBooleanProperty("cluster", true)
            cluster.addNumberProperty("cluster_id", (group.first().toLong() shl 5) + z.toLong())
            cluster.addNumberProperty("point_count", group.size)
            // This is always the plain count here. The SDK shortens counts of 1000 or more, such
            // as 1.2k.
            cluster.addStringProperty("point_count_abbreviated", group.size.toString())
            out.add(cluster)
        }
        // Features that are not points are never clustered.
        features.forEachIndexed { i, f -> if (i !in grouped) out.add(f) }
        return out
    }

    /** Groups the source's point features lying within clusterRadius pixels of a group's first point. */
    private fun clusterGroups(source: GeoJsonSource, zoom: Double): List<List<Int>> {
        val features = source.features()
        val z = floor(zoom)
        val taken = BooleanArray(features.size)
        val groups = ArrayList<List<Int>>()
        val projected = features.map { (it.geometry() as? Point)?.let { p -> project(p, z) } }
        for (i in features.indices) {
            val a = projected[i] ?: continue
            if (taken[i]) continue
            val group = arrayListOf(i)
            taken[i] = true
            for (j in i + 1 until features.size) {
                val b = projected[j] ?: continue
                if (!taken[j] && Math.hypot(a[0] - b[0], a[1] - b[1]) <= source.clusterRadius) {
                    taken[j] = true
                    group.add(j)
                }
            }
            groups.add(group)
        }
        return groups
    }

    private fun hits(feature: Feature, box: ScreenBox, slop: Double): Boolean {
        val minX = box.min.x - slop
        val minY = box.min.y - slop
        val maxX = box.max.x + slop
        val maxY = box.max.y + slop
        fun inBox(s: ScreenCoordinate) = s.x in minX..maxX && s.y in minY..maxY
        fun crosses(a: ScreenCoordinate, b: ScreenCoordinate): Boolean {
            if (inBox(a) || inBox(b)) return true
            if (max(a.x, b.x) < minX || min(a.x, b.x) > maxX || max(a.y, b.y) < minY || min(a.y, b.y) > maxY) return false
            // The segment crosses the box when the box corners are not all on one side of it.
            val sides = listOf(minX to minY, maxX to minY, maxX to maxY, minX to maxY)
                .map { (x, y) -> Math.signum((b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x)) }
            return sides.any { it >= 0 } && sides.any { it <= 0 }
        }
        fun line(points: List<Point>): Boolean {
            val px = points.map { pixelForCoordinate(it) }
            return if (px.size == 1) inBox(px[0]) else px.zipWithNext().any { (a, b) -> crosses(a, b) }
        }
        fun polygon(rings: List<List<Point>>): Boolean {
            if (rings.any { line(it) }) return true
            // Otherwise the box lies wholly inside or outside: test its center against the outer ring.
            val c = ScreenCoordinate((minX + maxX) / 2, (minY + maxY) / 2)
            val ring = rings.firstOrNull()?.map { pixelForCoordinate(it) } ?: return false
            var inside = false
            for (k in ring.indices) {
                val a = ring[k]
                val b = ring[(k + 1) % ring.size]
                if ((a.y > c.y) != (b.y > c.y) && c.x < (b.x - a.x) * (c.y - a.y) / (b.y - a.y) + a.x) inside = !inside
            }
            return inside
        }
        return when (val g = feature.geometry()) {
            is Point -> inBox(pixelForCoordinate(g))
            is LineString -> line(g.coordinates())
            is MultiLineString -> g.coordinates().any { line(it) }
            is Polygon -> polygon(g.coordinates())
            is MultiPolygon -> g.coordinates().any { polygon(it) }
            else -> false
        }
    }

    companion object {
        private const val MIN_ZOOM = 0.0
        private const val MAX_ZOOM = 22.0
        private const val TILE_SIZE = 512.0

        /** World pixel coordinates of a point at a zoom (Web Mercator). */
        private fun project(p: Point, zoom: Double): DoubleArray {
            val size = TILE_SIZE * 2.0.pow(zoom)
            val s = sin(Math.toRadians(p.latitude().coerceIn(-85.051128779807, 85.051128779807)))
            return doubleArrayOf((p.longitude() + 180.0) / 360.0 * size, (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * size)
        }

        private fun unproject(x: Double, y: Double, zoom: Double): Point {
            val size = TILE_SIZE * 2.0.pow(zoom)
            val lat = Math.toDegrees(atan(sinh(PI - 2 * PI * y / size)))
            return Point.fromLngLat(x / size * 360.0 - 180.0, lat)
        }
    }
}
