/*
 * Holds the map screen's state as StateFlows and its one-shot commands as channels that the map
 * view consumes. Location readiness is polled from permission state every 500 ms and combined with
 * the button flag into showingLocation. Camera-idle reports written to idleState pass through
 * idleFlow, which awaitCameraIdle watches after optionally moving the camera, so the caller gets
 * the first new idle state or null on timeout. The displayed map type combines the stored
 * preference with a one-shot user selection, falling back to a default when neither gives a usable
 * type.
 */
package app.maps.prefs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.permission.LocationPermissionRequestAction
import app.tile.LocationProvider2
import app.ui.Padding
import com.mapbox.maps.CameraState
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.model.MapControls
import com.evdetor.mobile.view_models.SingleEvent
import com.evdetor.mobile.view_models.maps.MapModelTroutes
import logging.Logger2
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn

class RouteMapViewModel : ViewModel() {

    class TrackSelection(
        val span: TrackSpan<*>?,
        val centered: Boolean,
    )

    /**
     * Extra condition for awaitCameraIdle: the latest value of flow, together with the camera
     * info, must satisfy isIdle before the wait ends.
     */
    class IdleFlowCheck<T>(
        val flow: Flow<T>,
        val isIdle: (info: CameraInfo, state: T) -> Boolean,
    )

    // Functionality
    @Suppress("RedundantVisibilityModifier")
    public var mapReady = false
    @Suppress("RedundantVisibilityModifier")
    public val mapController = MapModelPrefs(viewModelScope)
    @Suppress("RedundantVisibilityModifier")
    public val troutes = MapModelTroutes(mapController, viewModelScope)
    /**
     * Conflated, so only one pending reset is kept and trySend never fails because the buffer is
     * full.
     */
    private val _resetEvents = Channel<Unit>(Channel.CONFLATED)
    val resetEvents: ReceiveChannel<Unit> get() = _resetEvents
    val touchEvents = Channel<Unit>(Channel.CONFLATED)

    val fitBounds = Channel<BoundsZoom>(Channel.CONFLATED)
    var zoomLevel = 16.0
    val cameraCommands = Channel<CameraMove>(Channel.CONFLATED)

    // Map Config
    val trackingMode = MutableStateFlow(RWMap.TrackingMode.Disabled)
    @Suppress("RedundantVisibilityModifier")
    public val idleState = MutableStateFlow<CameraInfo?>(null)
    /**
     * Passes only camera info whose ready flag is true; it is shared eagerly, so it holds the
     * latest ready info from creation on, or null before any arrives.
     */
    val idleFlow = idleState
        .filter { it?.ready == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val cameraState = MutableStateFlow<CameraState?>(null)
    @Suppress("RedundantVisibilityModifier")
    public var userTouched = false
    /**
     * Latches: once any ready info has state UserMoving, the scan stays true for the life of the
     * ViewModel.
     */
    val mapIdle = idleFlow
        .scan(initial = false) { acc, data ->
            acc || data?.state == com.evdetor.mobile.view_models.maps.CameraState.UserMoving
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, false)

    /**
     * Unlimited capacity, so trySend in enqueueMapAction does not drop actions for lack of space
     * while the map is not consuming them.
     */
    val mapActions = Channel<(RWMap) -> Unit>(capacity = Channel.UNLIMITED)
    val debugDumpLayers = Channel<Unit>(Channel.CONFLATED)
    val offlineMapsEvents = Channel<Unit>(Channel.CONFLATED)
    /**
     * Requests a move to the next displayed location, at the given zoom (null keeps the zoom).
     */
    val moveToLocation = Channel<Double?>(Channel.CONFLATED)
    var isFirstMapboxInit = false
    val scaleBarPadding = MutableStateFlow(Padding())
    var highlightedFeature: RWMap.MapFeature? = null
    val layoutPadding = MutableStateFlow(Padding())
    val cameraPadding = MutableStateFlow(Padding.uniform(30))
    val centerPoint = MutableStateFlow<LatLng?>(null)
    val nextCuePos = MutableStateFlow<LatLng?>(null)
    val selectedLocation = MutableStateFlow<LatLng?>(null)
    val selectedLocationFlow = selectedLocation.asStateFlow()
    val trackSelection = MutableStateFlow(TrackSelection(null, false))

    @Suppress("RedundantVisibilityModifier")
    public val userLocation = MutableStateFlow<LatLng?>(null)
    val mapPadding = MutableStateFlow(Padding())
    val locating = MutableStateFlow(false)

    val mapTypeSelection = MutableStateFlow<SingleEvent<RWMap.MapType>?>(null)
    /**
     * Holds at most one pending idle signal; a newer send replaces an unread one.
     */
    private val _idleEvents = Channel<Unit>(capacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val idleEvents: ReceiveChannel<Unit> get() = _idleEvents
    /**
     * When takeIfNew yields the user's selection, that type wins and an idle event is sent;
     * otherwise the stored type is validated, so a stored None with no selection becomes
     * defaultMapType().
     */
    val mapType =
        combine(mapController.mapType.flow, mapTypeSelection) { q, u ->
            // resolve user event, or fallback to query result
            u?.takeIfNew()?.also { _idleEvents.trySend(Unit) } ?: validMapType(q)
        }.stateIn(viewModelScope, SharingStarted.Lazily, validMapType(mapController.mapType.value))

    val fullscreenMode = MutableStateFlow(MapControls.FullscreenMode.Disabled)
    // Screen settings set by the searches screen
    val layers = MutableStateFlow<List<Int>>(emptyList())
    val hasTrack = MutableStateFlow(false)
    val recordingMode = MutableStateFlow(false)
    val hasRecordedTrack = MutableStateFlow(false)
    val searchEnabled = MutableStateFlow(false)
    val following = MutableStateFlow(false)
    val controlsEnabled = MutableStateFlow(true)
    val viewportPadding = MutableStateFlow(Padding())
    val compassPadding = MutableStateFlow(Padding())

    val locationButtonMode = MutableStateFlow(MapControls.LocationButtonMode.Disabled)
    val locationButtonEnabled = MutableStateFlow(false)

    // Track State
    val zoom = Channel<Double>(Channel.CONFLATED)
    val trackStatus = MutableStateFlow<LocationProvider2?>(null)
    val lastLocation = MutableStateFlow<LatLng?>(null)
    private val locationAvailable = MutableStateFlow(false)
    private val compassReady = MutableStateFlow(false)
    /**
     * True only when location is enabled, all permissions are granted and the location button is
     * enabled.
     */
    val showingLocation = combine(
        locationAvailable,
        compassReady,
        locationButtonEnabled,
    ) { a, b, c ->
        a && b && c
    }.stateIn(viewModelScope, SharingStarted.Lazily, false)

    /**
     * Runs on the main dispatcher until viewModelScope is cancelled, re-reading permission state
     * every 500 ms.
     */
    init {
        viewModelScope.launch(Dispatchers.Main) {
            while (isActive) {
                refreshPermissions()
                delay(500)
            }
        }
    }

    /**
     * Closing first makes later trySend calls fail, and the flush then drains pending actions
     * without running them, because no block is passed.
     */
    override fun onCleared() {
        super.onCleared()
        mapActions.close()
        mapActions.flushChannel("onMapCreatedActions")
    }

    /**
     * Sends nothing if the track, its full track or its bounds is null.
     */
    fun zoomToTrack(type: MapModelTroutes.TrackType) {
        troutes.trackValues.getTrack(type)?.run {
            full?.track?.bounds?.also {
                fitBounds.trySend(BoundsZoom(it))
            }
        }
    }

    // this sends the move command to the camera, and returns the next idle camera info
    private val cameraIdleRequests = AtomicInteger(0)
    suspend fun <T> awaitCameraIdle(
        timeoutMs: Long,
        additionalState: RouteMapViewModel.IdleFlowCheck<T>?,
        moveCamera: (() -> Unit)?,
    ): CameraInfo? {
        val requestId = cameraIdleRequests.getAndAdd(1)
        // ensure we are in the idle state when we start waiting
        Logger2.debug(
            "awaitCameraIdle($requestId) timeout: $timeoutMs, additionalState: ${additionalState != null}, moveCamera: ${moveCamera != null}"
        )
        // Suspends until at least one ready camera info exists, so the wait starts from an idle
        // map.
        val initialMapIdle = idleFlow.filterNotNull().first()
        // When the camera is moved, the pre-move info is remembered so that an unchanged value
        // equal to it is not taken as the result; with no move, the current idle info can satisfy
        // the wait at once.
        val trackedMapIdle = if (moveCamera == null) null else initialMapIdle
        moveCamera?.invoke()
        // Yields null if no matching info arrives within timeoutMs.
        val awaited = withTimeoutOrNull(timeoutMs) {
            (additionalState?.run {
                // Emits the camera info only while isIdle holds for it and the tracked value, else
                // null, which the filter below drops.
                idleFlow.combine(flow) { mapIdle, tracked ->
                    mapIdle?.takeIf { isIdle(mapIdle, tracked) }
                }
            } ?: idleFlow)
                .filter { it != null && it != trackedMapIdle && it.isIdle }.first()
        }
        if (awaited != null) {
            Logger2.debug("awaitCameraIdle($requestId) camera idle")
        } else {
            Logger2.debug("awaitCameraIdle($requestId) timeout")
        }
        return awaited
    }

    // move the camera and await idle
    suspend fun waitForCameraIdle(timeoutMs: Long = 500L, moveCamera: (() -> Unit)? = null): CameraInfo? =
        awaitCameraIdle<Any>(
            timeoutMs = timeoutMs,
            additionalState = null,
            moveCamera = moveCamera,
        )

    /**
     * Reads the permission helper's current values; called by the polling loop in init.
     */
    fun refreshPermissions() {
        locationAvailable.value = LocationPermissionRequestAction.isLocationEnabled
        compassReady.value = LocationPermissionRequestAction.isAllGranted
    }

    fun onMapTouched() {
        touchEvents.trySend(Unit)
    }

    /**
     * Publishes null for every track type, clears the user location and then signals listeners
     * through resetEvents.
     */
    fun resetTracks() {
        MapModelTroutes.TrackType.values().forEach {
            troutes.publishTrack(it, null)
        }
        userLocation.value = null
        _resetEvents.trySend(Unit)
    }

    /**
     * Receives until the channel reports empty, passing each value to block; it stops with a
     * warning at the first failed receive, for example when a closed channel is drained.
     */
    private fun <T> ReceiveChannel<T>.flushChannel(name: String, block: ((T) -> Unit)? = null) {
        while (!isEmpty) {
            val value = tryReceive()
            if (value.isFailure) {
                Logger2.warn("flushChannel: unable to flush channel ($name)")
                return
            }
            block?.invoke(value.getOrThrow())
        }
    }

    fun enqueueMapAction(func: (RWMap) -> Unit) {
        mapActions.trySend(func)
    }

    /**
     * A fresh SingleEvent is made on each call, so picking the same type again still counts as
     * new; null clears the selection, so mapType falls back to the stored type.
     */
    fun setMapType(type: RWMap.MapType?) {
        mapTypeSelection.value = type?.let { SingleEvent(it) }
    }

    fun setSelectedLocation(lng: LatLng?) {
        selectedLocation.value = lng
    }

    companion object MapTypeResolver {
        /**
         * Rwgps while an experience is active, otherwise Standard.
         */
        private fun defaultMapType() = if (Experience.active())
            RWMap.MapType.Rwgps
        else
            RWMap.MapType.Standard

        // falls back to the experience's default when no usable map type is given
        private fun validMapType(type: RWMap.MapType?) = when (type) {
            RWMap.MapType.None, null -> defaultMapType()
            else -> type
        }
    }
}
