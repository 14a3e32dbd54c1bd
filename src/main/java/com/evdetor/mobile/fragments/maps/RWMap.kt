/*
 * Wraps a Mapbox MapView owned by a fragment: it loads map styles, moves the camera, manages
 * custom layers, resolves taps to tagged features and keeps the view model's published camera
 * state current. Work that needs a ready map goes through onMapReadyTagged, which holds it in a
 * priority queue until dispatchOnReadyActions has drained every queued action, one priority level
 * per main-thread pass, and then sets mapReady. Camera moves go through updateCamera, which starts
 * from any in-flight animation target and applies the combined model and controls padding. Each
 * new style gets a fresh stack of empty delineator layers, has its directly added layers bound
 * again against them, and then runs the callbacks queued by onStyleReady.
 */
package com.evdetor.mobile.fragments.maps

import actionhost.ActionHost
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mapbox.common.OfflineSwitch
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenBox
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData
import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.generated.skyLayer
import com.mapbox.maps.extension.style.layers.properties.generated.SkyType
import com.mapbox.maps.extension.style.sources.generated.rasterDemSource
import com.mapbox.maps.extension.style.style
import com.mapbox.maps.extension.style.terrain.generated.terrain
import com.mapbox.maps.extension.style.utils.unwrapToAny
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.plugin.animation.MapAnimationOptions.Companion.mapAnimationOptions
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener
import com.mapbox.maps.plugin.delegates.listeners.OnMapIdleListener
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMapLongClickListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import com.mapbox.maps.plugin.scalebar.scalebar
import com.mapbox.maps.toCameraOptions
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.util.collectIn
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.observeChannel
import com.evdetor.mobile.maps.layers.MapLayer
import com.evdetor.mobile.model.MapControls
import com.evdetor.mobile.view_models.maps.CameraState
import app.ui.Padding
import java.lang.ref.WeakReference
import java.util.PriorityQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.ui2.diff
import app.ui2.insetCorners
import nl.snp.mobile.R
import app.permission.LocationPermissionRequestAction
import app.resources2.AppUtils
import app.maps.prefs.BoundsZoom
import app.maps.prefs.CameraInfo
import app.maps.prefs.CameraMove
import app.maps.prefs.RouteMapViewModel
import scalebar.RWScaleBarPlugin
import timber.log.Timber

class RWMap(internal val frag: RWRouteMapFragment, private val actionHost: ActionHost, private val mapView: MapView) {
    private var scaleBar: ScaleBarPlugin? = null
    private var layerManager: MapLocationManager? = null

    // Set once all queued on-ready actions have been dispatched
    private var mapReady = false
    /**
     * Last bounds requested through zoomToBounds, stored before the matching camera change is
     * queued, so it is set even while that change waits for the map to be ready.
     */
    internal var pendingBounds: BoundsZoom? = null

    /**
     * Registered layers keyed by id. Insertion order is kept, so debugDumpLayers lists them in the
     * order they were added, and re-adding a layer moves it to the end.
     */
    private val layers: MutableMap<String, MapLayer> = LinkedHashMap()
    /**
     * Listeners are held weakly, so each must be kept alive elsewhere. The copy-on-write list lets
     * listeners be added or removed while a tap is being dispatched.
     */
    internal val featureListeners = CopyOnWriteArrayList<WeakReference<MapFeatureListener>>()
    /**
     * Bound to the main looper so that later passes of dispatchOnReadyActions run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Callbacks passed to onStyleReady while no style was loaded, run in order on the next
     * onStyleLoaded.
     */
    private val pendingStyleActions = ArrayList<(Style) -> Unit>()

    /**
     * Starts as the logo's default left and bottom offsets from dimension resources; top and right
     * start at zero.
     */
    var padding: Padding = frag.resources.let { resources ->
        val bottomPad = resources.getDimensionPixelOffset(R.dimen.default_map_logo_bottom_pad)
        val leftPad = resources.getDimensionPixelOffset(R.dimen.default_map_logo_left_pad)
        Padding(leftPad, 0, 0, bottomPad)
    }
        set(value) {
            // Changing the padding moves the logo and attribution at once, adding the model
            // padding on top.
            field = value
            updateLogoAndAttribution()
        }

    //priority queue storing all queued actions by priority and the time they were inserted
    private val actionQueue = PriorityQueue<PendingMapAction>()

    private val mapboxMap: MapboxMap = mapView.getMapboxMap()
    private val lifecycleOwner: LifecycleOwner = frag.viewLifecycleOwner

    /**
     * Conflated, so a burst of camera events leaves at most one pending signal for the debounced
     * collector set up in init.
     */
    private val cameraChanges = Channel<Unit>(Channel.CONFLATED)

    private val mapListener = object : OnMapClickListener, OnMapLongClickListener, OnCameraChangeListener,
        OnMapIdleListener {
        // Queries rendered features inside a square box around the tap. Clusters are recognised by
        // their boolean cluster property and keyed by cluster_id; any other feature is kept only
        // if it carries the rw.type and rw.id properties written by addFeatureProperties. rw.type
        // is an index into FeatureType, and getOrNull drops values outside that range. The
        // LinkedHashSet removes duplicates by type and id (see MapFeature.equals) while keeping
        // query order. The callback runs asynchronously, after the query returns.
        private fun resolveFeatures(point: Point, map: MapboxMap, callback: (Set<MapFeature>) -> Unit) {
            val tapBox = screenBoxAround(point, map)
            map.queryRenderedFeatures(RenderedQueryGeometry(tapBox), RenderedQueryOptions(null, null)) { raw ->
                val features = LinkedHashSet<MapFeature>()
                raw.value?.forEach { qF ->
                    if (qF.feature.getBooleanProperty("cluster") == true) {
                        features.add(MapFeature(FeatureType.Cluster, qF.feature.getStringProperty("cluster_id"), qF.feature))
                    } else {
                        val props = qF.feature.properties()
                        if (props != null && props.has("rw.type") && props.has("rw.id")) {
                            FeatureType.values().getOrNull(props.get("rw.type").asInt)?.let { type ->
                                features.add(MapFeature(type, props.get("rw.id").asString, qF.feature))
                            }
                        }
                    }
                }
                Timber.d("resolveFeatures tapBox $tapBox raw ${raw.value?.size ?: -1} features ${features.size}")
                callback(features)
            }
        }

        override fun onCameraChanged(eventData: CameraChangedEventData) {
            // The first camera change after an idle period flips the published state to Moving;
            // later changes republish the position and bounds and keep whatever state is already
            // published.
            if (viewModel.idleState.value?.state == CameraState.Idle) {
                publishCameraState { it.copy(state = CameraState.Moving) }
            } else {
                publishCameraState()
            }
            // Wakes the debounced collector in init, which republishes once changes pause for 100
            // ms.
            cameraChanges.trySend(Unit)
        }

        override fun onMapClick(point: Point): Boolean {
            // Converted before the asynchronous query, so listeners get the tapped coordinate,
            // normalised by toLatLng.
            val latLng = toLatLng(point)
            resolveFeatures(point, mapboxMap) { features ->
                featureListeners.any { it.get()?.onFeatureTap(this@RWMap, latLng, features) == true }
            }
            // The click is reported as handled at once, before feature resolution has finished.
            return true
        }

        override fun onMapLongClick(point: Point): Boolean {
            val latLng = toLatLng(point)
            resolveFeatures(point, mapboxMap) { features ->
                featureListeners.any { it.get()?.onFeatureLongPress(this@RWMap, latLng, features) == true }
            }
            return true
        }

        override fun onMapIdle(eventData: MapIdleEventData) {
            // Idle events pass IdleCameraUpdate as the transform applied to the freshly built
            // CameraInfo.
            publishCameraState(IdleCameraUpdate)
        }
    }

    internal val viewModel: RouteMapViewModel get() = frag.viewModel

    private val controlsPadding: Padding get() = viewModel.cameraPadding.value

    private val modelPadding: Padding get() = viewModel.mapPadding.value

    internal val trackingMode: TrackingMode get() = viewModel.trackingMode.value

    // The camera the previous map view left, read before this map publishes its own.
    private val savedCamera = viewModel.idleState.value

    init {
        // Publishes an initial CameraInfo so readers of idleState see this map's camera and bounds
        // immediately, with ready still false.
        publishCameraState()

        mapView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val n = Padding(left, top, right, bottom)
            val p = Padding(oldLeft, oldTop, oldRight, oldBottom)
            // Safe bounds depend on the view's size, so any change to the layout bounds
            // republishes the camera state unchanged apart from the recomputed fields.
            if (p != n) {
                Timber.d("mapView layout is changing: $p -> $n")
                publishCameraState { it }
            }
        }

        // Every style load, the first one included, ends up in onStyleLoaded; exceptions are
        // reported before being rethrown.
        mapboxMap.addOnStyleLoadedListener {
            runNativeCallbackSafely("onStyleLoaded") {
                mapboxMap.getStyle()?.let { onStyleLoaded(it) }
            }
        }
        initializeMap()

        viewModel.mapType.observe(lifecycleOwner) { setMapTypeDeferred(it) }
        // Terrain is only added while a style is loaded, so toggling it reloads the current map
        // type.
        viewModel.mapController.showTerrain.flow.observe(lifecycleOwner) {
            setMapTypeDeferred(viewModel.mapType.value)
        }
        viewModel.cameraCommands.observeChannel(lifecycleOwner) { moveCamera(it) }
        viewModel.fitBounds.observeChannel(lifecycleOwner) { zoomToBounds(it) }
        viewModel.trackingMode.observe(lifecycleOwner) { resetBearingIfCompassOnly(it) }
        // combine emits once both padding flows have a value, and again on each change to either.
        combine(viewModel.mapPadding, viewModel.cameraPadding) { mapPadding, controls ->
            onPaddingChanged(mapPadding, controls)
        }.launchIn(lifecycleOwner.lifecycleScope)
        viewModel.debugDumpLayers.receiveAsFlow().observe(lifecycleOwner) { debugDumpLayers() }

        viewModel.mapController.showScaleBar.flow.observe(lifecycleOwner) { show ->
            onMapReady("ShowScaleBar") { _, _ -> setScaleBarEnabled(show) }
        }
        viewModel.mapController.showHeatmap.flow.observe(lifecycleOwner) { show ->
            onMapReady("showGlobalHeatmap") { _, _ -> showGlobalHeatmap = show }
        }
        viewModel.mapController.showPersonalHeatmap.flow.observe(lifecycleOwner) { show ->
            if (show && !Account.get().hasPermission(Account.Permission.PersonalHeatmaps)) {
                viewModel.mapController.showPersonalHeatmap.save(false)
            } else {
                onMapReady("showPersonalHeatmap") { _, _ -> showPersonalHeatmap = show }
            }
        }

        viewModel.moveToLocation.collectIn(lifecycleOwner.lifecycleScope) { zoom ->
            if (LocationPermissionRequestAction.isReady) {
                moveToNextDisplayedLocation(zoom)
            } else {
                Timber.w("moveToNextDisplayedLocation without permissions or service enabled")
            }
        }

        // Captured by the debug observer below, which logs only the fields that changed between
        // successive camera states.
        var lastCameraInfo: CameraInfo? = null
        if (RWApp.getApp().isDebugBuild()) {
            viewModel.idleState.observe(lifecycleOwner) { info ->
                info?.diff(lastCameraInfo)?.let { changes ->
                    Timber.d("camera: $changes")
                }
                lastCameraInfo = info
            }
        }

        cameraChanges.receiveAsFlow().debounce(100L).observe(lifecycleOwner) {
            publishCameraState { it }
        }
    }

    /**
     * Lazy, so each heatmap layer is only created the first time it is shown.
     */
    private val globalHeatmapLayer by lazy { DefaultHeatmapLayerFactory() }

    private val personalHeatmapLayer by lazy { PersonalHeatmapLayerFactory() }

    var showGlobalHeatmap: Boolean = false
        set(value) {
            field = value
            // Adding replaces any layer with the same id, so setting true twice leaves a single
            // layer.
            if (value) {
                addLayer(globalHeatmapLayer)
            } else {
                removeLayer(globalHeatmapLayer)
            }
        }

    var showPersonalHeatmap: Boolean = false
        set(value) {
            field = value
            if (value) {
                addLayer(personalHeatmapLayer)
            } else {
                removeLayer(personalHeatmapLayer)
            }
        }

    /**
     * Applies the gesture and compass settings, attaches the listeners, queues the first camera
     * placement, sets up the scale bar and map controls, then starts draining the on-ready queue.
     */
    private fun initializeMap() {
        publishCameraState()

        mapView.gestures.gesturesManager.moveGestureDetector.moveThreshold =
            frag.resources.getDimension(R.dimen.min_map_move_pixels)

        mapView.compass.enabled = false

        registerMapListeners()

        // The first init centres on the current location at the model's initial zoom (zoomLevel).
        // Later inits restore the saved camera target instead.
        if (!viewModel.isFirstMapboxInit) {
            // The flag is shared through the view model, so only the first map built for that view
            // model takes this branch.
            viewModel.isFirstMapboxInit = true
            updateCamera(false, "initial", OnReadyPriority.HIGHEST) { _, curr ->
                curr.transformCamera(InitialCameraBuilder(this))
            }
        } else {
            // When no camera was saved, no starting camera is queued on this path.
            savedCamera?.let { info ->
                updateCamera(false, "secondary", OnReadyPriority.HIGHEST) { _, _ ->
                    info.target ?: info.position.toCameraOptions()
                }
            }
        }

        setupScaleBar()

        MapControls(frag.requireView(), viewModel, lifecycleOwner, frag.resources).events
            .observeChannel(lifecycleOwner) { event ->
                when (event) {
                    MapControls.Event.ZoomIn -> zoomIn()
                    MapControls.Event.ZoomOut -> zoomOut()
                    is MapControls.Event.Location -> onShowLocationClicked(event)
                }
            }

        // Runs the first priority level now; any remaining levels are posted to the main handler.
        dispatchOnReadyActions()
    }

    private fun registerMapListeners() {
        mapboxMap.addOnMapIdleListener(mapListener)
        mapboxMap.addOnCameraChangeListener(mapListener)
        mapboxMap.addOnMapClickListener(mapListener)
        mapboxMap.addOnMapLongClickListener(mapListener)
    }

    /**
     * Style URIs come from Mapbox-hosted styles or bundled asset JSON files. MBTiles and None map
     * to null, in which case no style is loaded and the current one stays.
     */
    internal fun setMapType(type: MapType) {
        Timber.d("Set map type ${type.name}")
        val styleUrl = when (type) {
            MapType.Standard -> "mapbox://styles/mapbox/streets-v11"
            MapType.Satellite -> "mapbox://styles/mapbox/satellite-v9"
            MapType.Terrain -> "mapbox://styles/mapbox/outdoors-v11"
            MapType.Hybrid -> "mapbox://styles/mapbox/satellite-streets-v11"
            MapType.Rwgps -> "asset://style_rwgps.json"
            MapType.Esri -> "asset://style_esri.json"
            MapType.OSMOutdoor -> "asset://style_osm_outdoor.json"
            MapType.OSM -> "asset://style_osm.json"
            MapType.OSMCycle -> "asset://style_osm_cycle.json"
            MapType.USGSTopo -> "asset://style_usgs.json"
            MapType.MapZen -> "asset://style_osm_bright.json"
            else -> null
        }

        // Detaches the location layer from its anchor before the old style goes away;
        // onStyleLoaded attaches it again above the highest delineator.
        layerManager?.setLayerAbove(null)

        styleUrl?.let {
            mapboxMap.loadStyle(style(it) {
                // With terrain on, the style also gets a raster DEM source, terrain using it at
                // exaggeration 1.0, and an atmosphere sky layer.
                if (viewModel.mapController.showTerrain.value) {
                    +rasterDemSource("TERRAIN_SOURCE") { TerrainDemSourceConfigurer(this); tileSize(514L) }
                    +terrain("TERRAIN_SOURCE") { exaggeration(1.0) }
                    +skyLayer("SKY") { skyType(SkyType.ATMOSPHERE) }
                }
            })
        }
    }

    private fun setMapTypeDeferred(type: MapType) {
        // Queued at HIGHEST so a style request made before the map is ready runs in the first
        // pass, ahead of HIGH and NORMAL work.
        onMapReadyTagged("setMapType ${type.name}", OnReadyPriority.HIGHEST) { _, _ ->
            setMapType(type)
        }
    }

    private fun setupScaleBar() {
        // The built-in scale bar is turned off and a custom plugin registered under "RWScaleBar"
        // is used instead; the non-null assertion throws if that lookup returns nothing.
        mapView.scalebar.enabled = false

        mapView.createPlugin(Plugin.Custom("RWScaleBar", RWScaleBarPlugin()))
        with(mapView.getPlugin<ScaleBarPlugin>("RWScaleBar")!!) {
            height = frag.resources.getDimensionPixelOffset(R.dimen.scale_bar_height).toFloat()
            borderWidth = frag.resources.getDimensionPixelOffset(R.dimen.scale_bar_border).toFloat()
            textSize = frag.resources.getDimensionPixelOffset(R.dimen.scale_bar_text_size).toFloat()
            textBarMargin = frag.resources.getDimensionPixelOffset(R.dimen.scale_bar_text_margin).toFloat()
            scaleBar = this
        }

        updateScaleBarUnits()
        viewModel.scaleBarPadding.observe(lifecycleOwner) { updateScaleBarMargins() }

        // Starts hidden; the showScaleBar setting observed in init enables it through onMapReady.
        setScaleBarEnabled(false)
    }

    /**
     * Builds a CameraInfo from the live camera, with safeBounds spanning the coordinates of the
     * inset corners that insetCorners returns for the model plus controls padding. target, state
     * and willMoveToDisplayedLocation carry over from the last published value (state defaults to
     * Idle, the flag to false), ready mirrors mapReady, and f, when given, rewrites the result
     * before it is published. Passing `{ it }` publishes the same thing as passing nothing.
     */
    internal fun publishCameraState(f: ((CameraInfo) -> CameraInfo)? = null) {
        val inState = viewModel.idleState.value
        val publish = viewModel.idleState
        val state = CameraInfo(
            position = mapboxMap.cameraState,
            safeBounds = LatLngBounds.Builder()
                .also { builder ->
                    mapboxMap.coordinatesForPixels(mapView.insetCorners(modelPadding.plus(controlsPadding)))
                        .map {
                            toLatLng(it)
                        }
                        .forEach { ll ->
                            builder.include(ll)
                        }
                }
                .build(),
            target = inState?.target,
            state = inState?.state ?: CameraState.Idle,
            ready = mapReady,
            willMoveToDisplayedLocation = inState?.willMoveToDisplayedLocation ?: false
        ).let { cameraInfo ->
            f?.let { func -> func(cameraInfo) } ?: cameraInfo
        }

        publish.value = state
    }

    /**
     * Removes the head action, then keeps removing while the next one has that same priority, so a
     * single pass runs one priority level in insertion order. Example: two HIGHEST, one HIGH and
     * one NORMAL action take three passes. mapReady only becomes true, and the camera state is
     * republished, once the queue is empty; until then new requests keep being queued.
     */
    private fun dispatchOnReadyActions() {
        Timber.d("dispatchOnReadyActions")
        var priority: OnReadyPriority? = null
        while (!actionQueue.isEmpty() && (priority == null || actionQueue.peek().priority == priority)) {
            val action = actionQueue.remove()
            if (priority == null) {
                priority = action.priority
            }
            action.run(mapView, mapboxMap)
        }

        if (actionQueue.isEmpty()) {
            mapReady = true
            publishCameraState()
        }
        else {
            Timber.d("dispatchOnReadyActions: Handling ${actionQueue.size} additional actions after posting")
            // Posting lets other main-thread work, such as a style load, run between priority
            // levels.
            handler.post(::dispatchOnReadyActions)
        }
    }

    internal fun updateLogoAndAttribution() {
        // The logo sits at bottom left and the attribution at bottom right, both offset by this
        // map's padding plus the model padding.
        val m = padding.plus(modelPadding)
        mapView.logo.updateSettings {
            marginLeft = m.left.toFloat()
            marginBottom = m.bottom.toFloat()
        }
        mapView.attribution.updateSettings {
            marginRight = m.right.toFloat()
            marginBottom = m.bottom.toFloat()
        }
    }

    /**
     * Returns a square of map_tap_box_size pixels centred on the point's screen position. Example:
     * a 48-pixel size around (100, 200) gives (76, 176) to (124, 224).
     */
    private fun screenBoxAround(point: Point, map: MapboxMap): ScreenBox {
        val halfWidthHeight = RWApp.getApp().resources.getDimensionPixelSize(R.dimen.map_tap_box_size) * 0.5f
        val screenCoordinate = map.pixelForCoordinate(point)
        val half = halfWidthHeight.toDouble()

        val min = ScreenCoordinate(
            screenCoordinate.x - half,
            screenCoordinate.y - half
        )

        val max = ScreenCoordinate(
            screenCoordinate.x + half,
            screenCoordinate.y + half
        )

        return ScreenBox(min, max)
    }

    private fun updateScaleBarUnits() {
        // Reads the unit preference once; changing the preference does not update the scale bar by
        // itself.
        scaleBar?.isMetricUnits = AppUtils.getBooleanPref("remote.metric_units", false)
    }

    internal fun zoomToBounds(bounds: BoundsZoom) {
        val s = "zoomToBounds: $bounds"
        // Bounds that are not well formed, or that CoordinateBounds rejects, are ignored and leave
        // pendingBounds untouched.
        bounds.bounds.takeIf { it.isWellFormed() }?.let { toCoordinateBounds(it) }?.let { coordinateBounds ->
            pendingBounds = bounds
            updateCamera(bounds.animated, s) { map, _ ->
                val p = modelPadding.plus(controlsPadding)
                // Fits the bounds inside the combined padding with bearing and pitch reset to 0.
                map.cameraForCoordinateBounds(coordinateBounds, p.edgeInsets, 0.0, 0.0)
            }
        }
    }

    /**
     * Reports any throwable from a native callback to Crashlytics and logs it, then rethrows it,
     * so the failure still propagates.
     */
    private inline fun runNativeCallbackSafely(tag: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Timber.e(e, "uncaught exception in native $tag callback block")
            throw e
        }
    }

    private fun onMapReadyTagged(tag: String, priority: OnReadyPriority, func: (MapView, MapboxMap) -> Unit) {
        // IMMEDIATE bypasses the queue and runs even before the map is ready; every other priority
        // waits for mapReady once it is queued.
        if (!mapReady && priority != OnReadyPriority.IMMEDIATE) {
            Timber.d("onMapReady queueing: $tag")
            actionQueue.add(PendingMapAction(tag, priority, func))
        }
        else {
            Timber.d(tag.takeIf { it.isNotEmpty() })
            func(mapView, mapboxMap)
        }
    }

    private fun onShowLocationClicked(event: MapControls.Event.Location) {
        // Inactive or unavailable states request location permission; SimpleActive turns the
        // button off; any other state is ignored.
        when (event.state) {
            MapControls.LocationButtonState.SimpleInactive,
            MapControls.LocationButtonState.ExploreInactive,
            MapControls.LocationButtonState.ExploreUnavailable -> {
                RWApp.getApp().getAnalytics().logEvent("show_my_location", null)

                viewModel.viewModelScope.launch {
                    val action = LocationPermissionRequestAction(actionHost, R.string.gps_permission_generic)
                    // Only an ActiveJobs result enables the button; in Explore mode it also asks
                    // for a move to the location, where null keeps the zoom chosen downstream.
                    if (action.perform() is Action.HandleResult.ActiveJobs) {
                        viewModel.locationButtonEnabled.value = true

                        if (event.state.mode == MapControls.LocationButtonMode.Explore) {
                            viewModel.moveToLocation.trySend(null)
                        }
                    }
                }
            }
            MapControls.LocationButtonState.SimpleActive -> viewModel.locationButtonEnabled.value = false
            else -> {}
        }
    }

    private fun onStyleLoaded(style: Style) {
        Timber.d("onStyleLoaded")

        // The highest delineator's presence marks a style that has already been prepared, so a
        // repeated callback for the same style skips the layer rebuild and only drains pending
        // style actions.
        if (!style.styleLayerExists(MapLayer.LayerIndex.Highest.delineatorLayerId)) {
            var lastPlace: String? = null

            for (index in MapLayer.LayerIndex.values()) {
                val id = index.delineatorLayerId
                // Empty symbol layers act as anchors for layer ordering; each one after the first
                // is bound below the one bound before it.
                SymbolLayer(id, "").bindTo(style, lastPlace?.let { LayerPosition(null, it, null) })
                lastPlace = id
            }

            // Pull the directly added layers out so they can be bound again in order on the new style
            val directLayers = layers.values.filter { it.parent == null }
            // Removing first means the addLayer calls below bind each of these layers against the
            // new style's delineators rather than leaving them registered but unbound.
            directLayers.forEach { removeLayer(it) }

            // Anything still registered at this point belongs to another owner
            val orphanedLayers = layers.takeIf { it.isNotEmpty() }
            if (orphanedLayers != null) {
                Timber.w("Orphan layers detected during style change: ${orphanedLayers.values}")
            }

            for (layer in directLayers) {
                addLayer(layer)
            }

            if (layerManager == null) {
                // Created once, on the first style load, and reused for later styles.
                MapLocationManager(this, mapView, viewModel, lifecycleOwner).also { layerManager = it }
            }
            layerManager?.setLayerAbove(MapLayer.LayerIndex.Highest.delineatorLayerId)
        }

        while (true) {
            // Removing from the front runs callbacks in the order they were queued, including any
            // added while the loop is running.
            val code = pendingStyleActions.removeFirstOrNull() ?: break
            code(style)
        }
    }

    internal fun resetBearingIfCompassOnly(mode: TrackingMode) {
        // Only CompassOnly resets the bearing, animating back to north; other modes leave the
        // camera alone.
        if (mode == TrackingMode.CompassOnly) {
            updateCamera(true, "setCameraBearing 0.0") { _, curr ->
                curr.transformCamera { it.bearing(0.0) }
            }
        }
    }

    private fun zoomIn() {
        // While tracking is locked, zoom goes through the location manager so tracking keeps
        // control of the camera; the step starts from the manager's zoom or, failing that, the
        // floor of the current zoom, so 12.6 becomes 13.
        if (trackingMode.locked) {
            synchronized(this) {
                layerManager?.let { manager ->
                    val current = manager.zoomLevel ?: floor(getCurrentZoom())
                    manager.zoomWhileTracking(current + 1.0)
                }
            }
        }
        else {
            updateCamera(true, "zoomIn") { _, curr ->
                val zoom = curr.zoom?.let { (it + 1.0).coerceAtMost(25.0) }
                curr.transformCamera { it.zoom(zoom) }
            }
        }
    }

    private fun zoomOut() {
        if (trackingMode.locked) {
            synchronized(this) {
                layerManager?.let { manager ->
                    val current = manager.zoomLevel ?: ceil(getCurrentZoom())
                    manager.zoomWhileTracking(max(current - 1.0, 0.0))
                }
            }
        }
        else {
            updateCamera(true, "zoomOut") { _, curr ->
                val zoom = curr.zoom?.let { (it - 1.0).coerceAtLeast(0.0) }
                curr.transformCamera { it.zoom(zoom) }
            }
        }
    }

    private fun addLayerInternal(layer: MapLayer) {
        Timber.d("performLayerAdd ${layer.id}")

        // Registered even with no style loaded; in that case onStyleLoaded binds it once a style
        // arrives.
        layers[layer.id] = layer

        if (mapboxMap.getStyle() != null) {
            layer.addToMap(this, layer.layerIndex.delineatorLayerId)
        }
    }

    fun addLayer(layer: MapLayer) {
        // Removing any layer with the same id first makes adding a layer again a replacement, and
        // it also moves that id to the end of the registration order.
        removeLayerById(layer.id)
        addLayerInternal(layer)
    }

    @JvmOverloads
    fun addFeatureListener(listener: MapFeatureListener, atStart: Boolean = false) {
        val reference = WeakReference(listener)
        if (atStart) {
            // Putting a listener first gives it the first chance to claim a tap before the others.
            featureListeners.add(0, reference)
        }
        else {
            featureListeners.add(reference)
        }
    }

    /**
     * Suspends until a style is loaded, resuming at once when one already is.
     */
    suspend fun awaitStyle(): Style =
        suspendCancellableCoroutine { continuation ->
            onStyleReady {
                continuation.resume(it)
            }
        }

    fun removeOrphanLayers() {
        // filterValues works on a copy, so removing layers here does not disturb the iteration.
        // Every layer without a parent is removed, and the highlighted feature is then cleared.
        layers.filterValues { layer ->
            layer.parent == null
        }.forEach {
            removeLayer(it.value)
        }

        clearSelection()
    }

    /**
     * Converts the same tap box used for hit testing back into coordinates, so callers get the
     * geographic area a tap at this point covers.
     */
    fun boundsAroundPoint(point: LatLng): LatLngBounds {
        val box = screenBoxAround(toPoint(point), mapboxMap)
        return LatLngBounds.Builder()
            .include(toLatLng(mapboxMap.coordinateForPixel(box.max)))
            .include(toLatLng(mapboxMap.coordinateForPixel(box.min)))
            .build()
    }

    fun onStyleReady(func: (Style) -> Unit) {
        val style = mapboxMap.getStyle()
        // Runs at once when a style is loaded; otherwise the callback is queued and runs on the
        // next onStyleLoaded.
        if (style != null) {
            func(style)
        } else {
            pendingStyleActions.add(func)
        }
    }

    fun getVisibleBounds(): LatLngBounds =
        viewModel.idleState.value?.safeBounds ?: LatLngBounds.Builder().build()

    fun removeLayerById(id: String) {
        val layer = layers.remove(id)
        if (layer != null && mapboxMap.getStyle() != null) {
            layer.removeFromMap()
        }
    }

    fun expandCluster(feature: MapFeature, sourceId: String, callback: (Long?) -> Unit): Boolean {
        // Non-cluster features return false without a query. For clusters the expansion zoom
        // arrives asynchronously; the callback gets a Long or null, is skipped when the result
        // holds no value, and a non-Long result throws.
        if (feature.takeIf { it.type == FeatureType.Cluster } != null) {
            mapboxMap.getGeoJsonClusterExpansionZoom(sourceId, feature.feature) { expected ->
                expected.value?.value?.let { value ->
                    val unwrapped = value.unwrapToAny()
                    if (unwrapped != null && unwrapped !is Long) {
                        throw UnsupportedOperationException(
                            "Requested type ${Long::class.javaObjectType.simpleName} doesn't match ${unwrapped.javaClass.simpleName}"
                        )
                    }
                    callback(unwrapped as Long?)
                }
            }
            return true
        }
        return false
    }

    /**
     * Queued through onMapReadyTagged, then transforms a starting camera, adds the combined
     * padding, cancels running animations and applies the result. The start is the published
     * in-flight target when present, so quick repeated calls build on each other: at zoom 10, a
     * first zoomIn animates to 11 and a second read of target 11 aims for 12.
     */
    internal fun updateCamera(
        animate: Boolean,
        tag: String,
        priority: OnReadyPriority = OnReadyPriority.NORMAL,
        transformer: (MapboxMap, CameraOptions) -> CameraOptions
    ) {
        onMapReadyTagged(tag, priority) { _, map ->
            if (!frag.isDetached) {
                val current = viewModel.idleState.value?.target ?: map.cameraState.toCameraOptions()
                val target = transformer(map, current).toBuilder()
                    .padding(modelPadding.plus(controlsPadding).edgeInsets)
                    .build()
                map.cameraAnimationsPlugin { cancelAllAnimators() }

                if (animate) {
                    // An animated move publishes its target and the Moving state before easing for
                    // 250 ms, so later calls can chain from that target.
                    publishCameraState { it.copy(target = target, state = CameraState.Moving) }
                    map.easeTo(target, mapAnimationOptions { duration(250L) })
                }
                else {
                    // An instant move clears any published target, since the camera is already
                    // where it was sent.
                    publishCameraState { it.copy(target = null) }
                    map.setCamera(target)
                }
            }
            else {
                Timber.d("updateCamera: Discarding because we're not attached: $tag")
            }
        }
    }

    /**
     * Only the left and top margins are set, from the model padding plus the scale bar's own
     * padding, offset by the scale_bar_margin dimension.
     */
    internal fun updateScaleBarMargins() {
        scaleBar?.updateSettings {
            val margin = frag.resources.getDimensionPixelOffset(R.dimen.scale_bar_margin)
            val m = modelPadding
                .plus(viewModel.scaleBarPadding.value)
                .offset(margin)

            marginLeft = m.left.toFloat()
            marginTop = m.top.toFloat()
        }
    }

    internal fun moveCamera(move: CameraMove) {
        // A move without a zoom only changes the centre; the zoom comes from the starting camera.
        updateCamera(move.animated, "moveCamera $move") { _, curr ->
            curr.transformCamera {
                it.center(toPoint(move.position)).apply {
                    move.zoom?.let { zoom -> zoom(zoom) }
                }
            }
        }
    }

    /**
     * Hops to the main dispatcher, since the location manager works with the map view; nothing
     * happens before the first style has created it.
     */
    private suspend fun moveToNextDisplayedLocation(zoom: Double?) = withContext(Dispatchers.Main) {
        layerManager?.moveToLocation(zoom)
    }

    internal fun onPaddingChanged(mapPadding: Padding, controls: Padding) {
        // HIGH priority lets queued padding updates run after style and initial camera work but
        // before NORMAL actions.
        onMapReadyTagged("onPaddingChanged $mapPadding", OnReadyPriority.HIGH) { _, _ ->
            frag.viewLifecycleOwner.lifecycleScope.launch {
                updateLogoAndAttribution()
                publishCameraState()
            }
        }
    }

    private fun clearSelection() {
        viewModel.highlightedFeature = null
    }

    fun screenToLatLng(x: Float, y: Float): LatLng {
        return toLatLng(mapboxMap.coordinateForPixel(ScreenCoordinate(x.toDouble(), y.toDouble())))
    }

    /**
     * Sets only the bottom margin directly; the next updateLogoAndAttribution overwrites it.
     */
    fun setLogoBottomMargin(margin: Int) {
        mapView.logo.updateSettings {
            marginBottom = margin.toFloat()
        }
    }

    fun setScaleBarEnabled(enabled: Boolean) {
        scaleBar?.enabled = enabled
    }

    fun setCompassLayerVisible(visible: Boolean) {
        mapView.compass.enabled = visible
    }

    fun setLocationLayerVisible(visible: Boolean) {
        mapView.location.enabled = visible
    }

    fun zoomTo(zoom: Double) {
        updateCamera(false, "zoomTo") { _, curr ->
            curr.transformCamera { it.zoom(zoom) }
        }
    }

    fun CameraOptions.transformCamera(func: (CameraOptions.Builder) -> CameraOptions.Builder): CameraOptions =
        func(this.toBuilder()).build()

    fun debugDumpLayers() {
        onStyleReady { style ->
            Timber.d("debugDumpMapLayers: rwgps layers (in the order they were added)")
            layers.keys.forEach { key ->
                Timber.d("layer: $key")
            }
            Timber.d("debugDumpMapLayers: mapbox layers")
            style.styleLayers.forEach { layer ->
                Timber.d("layer: ${layer.id}")
            }
        }
    }

    // Only "Rotation" is handled: the handler's answer says whether the map may rotate.
    fun setGestureHandler(gesture: String, handler: () -> Boolean) {
        if (gesture == "Rotation") mapView.gestures.updateSettings { rotateEnabled = handler() }
    }

    fun resetGestureSettings() {
        mapView.gestures.updateSettings {
            // Only the combined rotate-and-pinch setting is reset; rotateEnabled keeps its last
            // value.
            simultaneousRotateAndPinchToZoomEnabled = false
        }
    }

    fun forceLocation(newPosition: Location) {
        // Queued until the map is ready, and does nothing before the location manager exists.
        onMapReady("forceLocation") { _, _ ->
            layerManager?.forceLocation(newPosition)
        }
    }

    /**
     * Reads the last published zoom, falling back to 5.0 before any camera state exists.
     */
    fun getCurrentZoom(): Double =
        viewModel.idleState.value?.position?.zoom ?: 5.0

    fun moveTo(newPosition: LatLng, zoom: Double, animate: Boolean) {
        moveCamera(CameraMove(newPosition, zoom, animate))
    }

    fun panTo(newPosition: LatLng, animate: Boolean = true) {
        // Leaves zoom null so only the centre moves.
        moveCamera(CameraMove(newPosition, animated = animate))
    }

    fun onMapReady(tag: String, func: (MapView, MapboxMap) -> Unit) {
        onMapReadyTagged(tag, OnReadyPriority.NORMAL, func)
    }

    fun removeLayer(layer: MapLayer) {
        removeLayerById(layer.id)
    }

    fun removeFeatureListener(listener: MapFeatureListener) {
        // Also prunes references whose listener has been collected.
        featureListeners.removeAll { it.get() == null || it.get() == listener }
    }

    enum class MapType {
        Rwgps,
        Standard,
        Satellite,
        Terrain,
        Hybrid,
        Esri,
        OSM,
        OSMCycle,
        OSMOutdoor,
        USGSTopo,
        MapZen,
        MBTiles,
        None
    }

    /**
     * locked decides whether zoom buttons go through the location manager instead of moving the
     * camera directly.
     */
    enum class TrackingMode(val locked: Boolean, val locationRequired: Boolean) {
        Disabled(locked = false, locationRequired = false),
        CompassOnly(locked = false, locationRequired = false),
        Unlocked(locked = false, locationRequired = true),
        Follow(locked = true, locationRequired = true),
        FollowWithBearing(locked = true, locationRequired = true),
        Invisible(locked = false, locationRequired = false)
    }

    /**
     * Ordinals are stored in feature properties by addFeatureProperties, so reordering these
     * entries changes how features already tagged are read.
     */
    enum class FeatureType {
        Marker,
        PolyLine,
        Cluster
    }

    /**
     * Equality and hash use only type and id, ignoring the Feature geometry, so the same tagged
     * feature found in two layers counts once.
     */
    class MapFeature(val type: FeatureType, val id: String, val feature: Feature) {
        override fun equals(other: Any?): Boolean {
            val o = other as? MapFeature
            return o != null && type == o.type && id == o.id
        }

        /**
         * Consistent with equals: it combines only the type ordinal and the id's hash, the latter
         * multiplied by the number of FeatureType entries.
         */
        override fun hashCode(): Int = type.ordinal + id.hashCode() * FeatureType.values().size
    }

    interface MapFeatureListener {
        fun onFeatureTap(map: RWMap, location: LatLng, features: Set<MapFeature>): Boolean

        /**
         * Long presses are ignored unless a listener overrides this.
         */
        fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<MapFeature>): Boolean = false
    }

    open class DefaultMapFeatureListener : MapFeatureListener {
        override fun onFeatureTap(map: RWMap, location: LatLng, features: Set<MapFeature>): Boolean {
            return false
        }
    }

    /**
     * Declaration order is run order: the queue takes the lowest ordinal first, after IMMEDIATE,
     * which never enters the queue.
     */
    internal enum class OnReadyPriority {
        IMMEDIATE,
        HIGHEST,
        HIGH,
        NORMAL
    }

    private class PendingMapAction(
        private val tag: String,
        val priority: OnReadyPriority,
        private val func: (MapView, MapboxMap) -> Unit
    ) : Comparable<PendingMapAction> {
        /**
         * The counter lives in the companion and is shared by every instance, so ties within a
         * priority run in creation order.
         */
        private val sequenceNumber: Int = sequence.getAndIncrement()

        override fun compareTo(other: PendingMapAction): Int {
            // Compares by priority first and breaks ties by sequence number, so the queue runs
            // first in, first out within a level.
            return priority.compareTo(other.priority).takeIf { it != 0 } ?: sequenceNumber.compareTo(other.sequenceNumber)
        }

        fun run(mapView: MapView, mapboxMap: MapboxMap) {
            Timber.d("(p: ${priority.name}) $tag")

            func(mapView, mapboxMap)
        }

        companion object {
            private val sequence = AtomicInteger(0)
        }
    }

    companion object {
        init {
            // Runs once, when the class is first initialised, before any map is built.
            OfflineSwitch.getInstance().setMapboxStackConnected(true)
        }

        fun addFeatureProperties(feature: Feature, type: FeatureType, id: String?) {
            // These tags are what resolveFeatures reads back; a feature with no id gets no rw.id
            // and is skipped on taps.
            feature.addNumberProperty("rw.type", type.ordinal)
            id?.let { feature.addStringProperty("rw.id", it) }
        }

        fun toPoint(old: LatLng): Point =
            Point.fromLngLat(normalizeLongitude(old.longitude), normalizeLatitude(old.latitude))

        fun toLatLng(old: Point): LatLng =
            LatLng(normalizeLatitude(old.latitude()), normalizeLongitude(old.longitude()))

        private fun normalizeLatitude(lat: Double): Double {
            val mod = (lat + 90.0) % 180.0
            // Wraps latitude using a 180-degree period; values already in range pass through, e.g.
            // 45 gives (135 % 180) - 90 = 45.
            return (if (mod != 0.0 && Math.signum(mod) != Math.signum(180.0)) mod + 180.0 else mod) - 90.0
        }

        private fun normalizeLongitude(lng: Double): Double {
            val mod = (lng + 180.0) % 360.0
            // Wraps into [-180, 180): 190 gives (370 % 360) - 180 = -170; for -190, -10 % 360 is
            // -10, which is negative and so gets 360 added, giving 350 - 180 = 170.
            return (if (mod != 0.0 && Math.signum(mod) != Math.signum(360.0)) mod + 360.0 else mod) - 180.0
        }

        fun toCoordinateBounds(old: LatLngBounds): CoordinateBounds? =
            try {
                // Bounds the constructor rejects with IllegalArgumentException become null, which
                // zoomToBounds treats as nothing to do.
                CoordinateBounds(toPoint(old.southwest), toPoint(old.northeast), false)
            } catch (e: IllegalArgumentException) {
                null
            }
    }
}
