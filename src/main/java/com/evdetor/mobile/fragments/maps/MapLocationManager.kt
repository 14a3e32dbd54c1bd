/*
 * Keeps the map's location puck and camera viewport in step with the route map view model. Flows
 * from the model drive the work: trackStatus chooses the location source, trackingMode chooses a
 * viewport state, showingLocation switches the puck on or off, and viewportPadding reapplies the
 * bearing-following camera. An inner consumer writes each puck location back into
 * model.lastLocation, and moveToLocation waits on that value. A viewport status observer, attached
 * only between ON_START and ON_STOP, turns following modes into Unlocked when the viewport goes
 * idle. Each camera change first waits for map.awaitStyle().
 */
package com.evdetor.mobile.fragments.maps

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.location.Location
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.maps.prefs.CameraMove
import app.maps.prefs.RouteMapViewModel
import app.tile.LocationProvider2
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationConsumer
import com.mapbox.maps.plugin.locationcomponent.LocationProvider
import com.mapbox.maps.plugin.locationcomponent.createDefault2DPuck
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.viewport.CompletionListener
import com.mapbox.maps.plugin.viewport.ViewportStatus
import com.mapbox.maps.plugin.viewport.ViewportStatusObserver
import com.mapbox.maps.plugin.viewport.data.DefaultViewportTransitionOptions
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateBearing
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions
import com.mapbox.maps.plugin.viewport.data.ViewportStatusChangeReason
import com.mapbox.maps.plugin.viewport.viewport
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.util.observe
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class MapLocationManager(
    private val map: RWMap,
    private val mapView: MapView,
    private val model: RouteMapViewModel,
    lifecycleOwner: LifecycleOwner,
) {
    companion object {
    }

    private val locationComponent = mapView.location
    private val viewport = mapView.viewport
    /**
     * Built once and reused for every animated transition, so no transition takes longer than 500
     * ms.
     */
    private val defaultTransition = viewport.makeDefaultViewportTransition(DefaultViewportTransitionOptions.Builder()
        .maxDurationMs(500)
        .build())

    // Zoom requested while tracking; cleared once the zoom transition completes
    var zoomLevel: Double? = null
        private set

    private val statusObserver = ViewportStatusObserver { from, to, reason ->
        onViewportStatusChanged(from, to, reason)
    }

    /**
     * Listens to at most one provider at a time; provider records which one it is registered with.
     */
    private val consumer = object: LocationConsumer {
        private var provider: LocationProvider? = null
        // Registers only when enabled with a different provider, and unregisters only when
        // disabled with the provider it already holds. Disabling clears lastLocation every time,
        // even when the provider did not match.
        fun updateProvider(enabled: Boolean, newProvider: LocationProvider) {
            if (enabled && provider != newProvider) {
                newProvider.registerLocationConsumer(this)
                provider = newProvider
            } else if (!enabled && provider == newProvider) {
                newProvider.unRegisterLocationConsumer(this)
                provider = null
            }

            // reset the last known location when disabled
            if (!enabled) {
                model.lastLocation.value = null
            }
        }

        override fun onBearingUpdated(vararg bearing: Double, options: (ValueAnimator.() -> Unit)?) {
        }

        // Only the first point is used; an update with no points writes null.
        override fun onLocationUpdated(vararg location: Point, options: (ValueAnimator.() -> Unit)?) {
            val p = location.firstOrNull()
            model.lastLocation.value = p?.let { RWMap.toLatLng(it) }
        }

        override fun onPuckBearingAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit) {
        }

        override fun onPuckLocationAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit) {
        }
    }

    /**
     * Every subscription runs in lifecycleScope, so all of them stop when the owner is destroyed.
     */
    init {
        model.trackStatus
            .onEach(::setLocationSource)
            .launchIn(lifecycleOwner.lifecycleScope)
        model.trackingMode
            .onEach(::onTrackingModeChanged)
            .launchIn(lifecycleOwner.lifecycleScope)
        // combine fires when either flow changes, so a new trackStatus re-runs
        // updateComponentEnabled with the current showingLocation and hooks the consumer to the
        // newly set provider.
        model.showingLocation
            .combine(model.trackStatus) { b, _ -> updateComponentEnabled(b) }
            .launchIn(lifecycleOwner.lifecycleScope)
        model.viewportPadding.observe(lifecycleOwner) {
            updateComponentOptions()
        }

        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { source, event ->
            onLifecycleEvent(source, event)
        })
    }

    /**
     * Because the observer is attached only while started, idle transitions that happen while
     * stopped never change the tracking mode.
     */
    private fun onLifecycleEvent(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> viewport.addStatusObserver(statusObserver)
            Lifecycle.Event.ON_STOP -> viewport.removeStatusObserver(statusObserver)
            else -> { }
        }
    }

    /**
     * The component is left disabled here; a true showingLocation later enables it through
     * updateComponentEnabled. A null provider keeps whatever provider is already set.
     */
    private fun activateLocationComponent(plugin: LocationComponentPlugin, provider: RWLocationProvider?) {
        Logger2.log("activateLocationComponent")
        if (provider != null)
            plugin.setLocationProvider(provider)

        plugin.updateSettings {
            enabled = false
            locationPuck = plugin.createDefault2DPuck(RWApp.getApp(), withBearing = true)
        }
    }

    /**
     * A null zoom falls back to the zoom in idleFlow. When idleFlow has no value, both zoom and
     * pitch reach the builder as null.
     */
    private suspend fun applyTrackingMode(mode: RWMap.TrackingMode, zoom: Double? = null, immediate: Boolean = false, listener: CompletionListener? = null) {
        map.awaitStyle()

        if (mode.locationRequired) {
            model.locationButtonEnabled.value = true
        }

        val camera = model.idleFlow.value?.position
        val currentZoom = camera?.zoom ?: null
        val targetPadding = model.viewportPadding.value
        // Modes that do not follow the puck map to a null state, which sends the viewport to idle
        // further down.
        val state = when (mode) {
            RWMap.TrackingMode.Disabled,
            RWMap.TrackingMode.CompassOnly,
            RWMap.TrackingMode.Unlocked,
            RWMap.TrackingMode.Invisible -> null

            RWMap.TrackingMode.Follow -> viewport.makeFollowPuckViewportState(FollowPuckViewportStateOptions.Builder()
                .bearing(FollowPuckViewportStateBearing.Constant(0.0))
                .pitch(camera?.pitch ?: null) // Use the current pitch, if available. We *could* always zero this out
                .zoom(zoom ?: currentZoom)
                .animationDurationMs(500L)
                .build())

            RWMap.TrackingMode.FollowWithBearing -> {
                // Half the view height is added to the top padding, which moves the followed point
                // down the screen. For example, a view 1000 high with top padding 100 gets a top
                // inset of 600.
                val centerOffset = mapView.height / 2
                val edgeInsets = targetPadding.copy(top = targetPadding.top + centerOffset).edgeInsets
                viewport.makeFollowPuckViewportState(FollowPuckViewportStateOptions.Builder()
                    .bearing(FollowPuckViewportStateBearing.SyncWithLocationPuck)
                    .pitch(camera?.pitch ?: null)// Use the current pitch, if available. We *could* always zero this out
                    .padding(edgeInsets)
                    .zoom(zoom ?: currentZoom)
                    .animationDurationMs(500L)
                    .build())
            }
        }

        val stateTransition = if (immediate) {
            viewport.makeImmediateViewportTransition()
        } else {
            defaultTransition
        }

        // The listener is passed only to transitionTo; after viewport.idle() it is never called.
        if (state != null)
            viewport.transitionTo(state, stateTransition, listener)
        else
            viewport.idle()

        (locationComponent.getLocationProvider() as? RWLocationProvider)?.notifyConsumers()
    }

    /**
     * Settings are written only when the flag actually changes, but the consumer is brought in
     * line with the current provider on every call.
     */
    private fun updateComponentEnabled(enabled: Boolean) {
        if (enabled != locationComponent.enabled) {
            locationComponent.updateSettings {
                locationComponent.enabled = enabled
            }
        }
        locationComponent.getLocationProvider()?.let { it ->
            consumer.updateProvider(enabled, it)
        }
    }

    /**
     * For FollowWithBearing this applies the mode twice: animated here, then again without
     * animation through updateComponentOptions.
     */
    private suspend fun onTrackingModeChanged(mode: RWMap.TrackingMode) {
        applyTrackingMode(mode)
        updateComponentOptions()
    }

    private var locationSource: LocationProvider2? = null
    /**
     * When the source changes, the old one is stopped before it is replaced. A new
     * RWLocationProvider wrapper is made on every call, even when the source is the same.
     */
    private suspend fun setLocationSource(source: LocationProvider2?) {
        Logger2.log("setLocationSource: ${source}")
        if (locationSource != source) {
            locationSource?.stopUpdates()
            locationSource = source
        }

        val rwSource = locationSource?.let { RWLocationProvider(it) }

        // Once the component is enabled, a null source leaves the previous provider attached; only
        // a non-null one replaces it.
        if (locationComponent.enabled) {
            Logger2.log("setLocationSource: component already activated")
            if (rwSource != null) {
                locationComponent.setLocationProvider(rwSource)
            }
        } else {
            activateLocationComponent(locationComponent, rwSource)
        }
    }

    /**
     * Only FollowWithBearing depends on the padding and the view height, so only that mode is
     * reapplied, and immediately, so padding changes are not animated.
     */
    private fun updateComponentOptions() {
        Logger2.log("updateTrackingPadding: getStyle")
        val mode = model.trackingMode.value
        when (mode) {
            RWMap.TrackingMode.Disabled,
            RWMap.TrackingMode.Follow,
            RWMap.TrackingMode.CompassOnly,
            RWMap.TrackingMode.Invisible,
            RWMap.TrackingMode.Unlocked -> { /* No-op */}

            RWMap.TrackingMode.FollowWithBearing -> {
                model.viewModelScope.launch(Dispatchers.Main) {
                    applyTrackingMode(mode, immediate = true)
                }
            }
        }
    }

    private fun onViewportStatusChanged(
        from: ViewportStatus,
        to: ViewportStatus,
        reason: ViewportStatusChangeReason,
    ) {
        // Any change to Idle, whether from a user gesture or from viewport.idle(), drops a
        // following mode to Unlocked. Other modes, Disabled included, are left as they are, so
        // turning tracking off or choosing a non-following mode is never turned into Unlocked.
        val current = model.trackingMode.value
        if (to is ViewportStatus.Idle && (current == RWMap.TrackingMode.Follow || current == RWMap.TrackingMode.FollowWithBearing)) {
            model.trackingMode.value = RWMap.TrackingMode.Unlocked
        }
        Logger2.log("Tracking Status Changed: $from -> $to ( $reason )")
    }

    /**
     * zoomLevel is cleared only when the transition reports that it finished. A cancelled
     * transition, or a non-following mode that goes idle without calling the listener, leaves it
     * set.
     */
    fun zoomWhileTracking(zoom: Double) {
        zoomLevel = zoom

        model.viewModelScope.launch(Dispatchers.Main) {
            val mode = model.trackingMode.value
            applyTrackingMode(mode, zoom, listener = CompletionListener {
                if (it)
                    zoomLevel = null
            })
        }
    }

    /**
     * Moves the camera to the next location shown, waiting for one if none is known yet. A null
     * zoom keeps the current zoom.
     */
    suspend fun moveToLocation(zoom: Double?) {
        val location = model.lastLocation.filterNotNull().first()
        // The move is sent as a command to the view model's cameraCommands rather than applied to
        // the viewport here.
        model.cameraCommands.send(CameraMove(location, zoom))
    }

    /**
     * Reapplies the current tracking mode on the main dispatcher without animation, so the camera
     * jumps rather than animating.
     */
    fun forceLocation(newPosition: Location) {
        model.viewModelScope.launch(Dispatchers.Main) {
            val mode = model.trackingMode.value
            applyTrackingMode(mode, immediate = true)
        }
    }

    /**
     * Runs the full mode change, including the padding-dependent reapply, using the current value
     * of trackingMode.
     */
    fun refreshTrackingMode() {
        model.viewModelScope.launch {
            onTrackingModeChanged(model.trackingMode.value)
        }
    }

    /**
     * The id goes straight into the puck settings; a null id is passed through unchanged.
     */
    fun setLayerAbove(id: String?) {
        locationComponent.updateSettings {
            layerAbove = id
        }
    }
}
