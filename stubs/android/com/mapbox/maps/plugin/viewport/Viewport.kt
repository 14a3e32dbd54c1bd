// Stands in for the Mapbox Maps SDK's viewport plugin (com.mapbox.maps.plugin.viewport): a follow-puck
// state keeps the camera on the location component's puck; transitions land at once; a user gesture
// or idle() ends following.
package com.mapbox.maps.plugin.viewport

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.MapPlugin
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.viewport.data.DefaultViewportTransitionOptions
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateBearing
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions
import com.mapbox.maps.plugin.viewport.data.ViewportStatusChangeReason
import java.util.concurrent.CopyOnWriteArrayList

interface ViewportState

interface ViewportTransition

sealed class ViewportStatus {
    object Idle : ViewportStatus() {
        override fun toString() = "Idle"
    }
    data class State(val state: ViewportState) : ViewportStatus()
    data class Transition(val transition: ViewportTransition, val toState: ViewportState) : ViewportStatus()
}

fun interface ViewportStatusObserver {
    fun onViewportStatusChanged(from: ViewportStatus, to: ViewportStatus, reason: ViewportStatusChangeReason)
}

fun interface CompletionListener {
    fun onComplete(isFinished: Boolean)
}

class FollowPuckViewportState internal constructor(val options: FollowPuckViewportStateOptions) : ViewportState

private class InstantTransition : ViewportTransition

class ViewportPlugin internal constructor(private val map: MapboxMap, private val location: LocationComponentPlugin) : MapPlugin {
    private val observers = CopyOnWriteArrayList<ViewportStatusObserver>()

    var status: ViewportStatus = ViewportStatus.Idle
        private set

    init {
        location.puckListeners.add { follow() }
    }

    fun addStatusObserver(observer: ViewportStatusObserver) { observers.add(observer) }
    fun removeStatusObserver(observer: ViewportStatusObserver) { observers.remove(observer) }

    fun makeFollowPuckViewportState(options: FollowPuckViewportStateOptions = FollowPuckViewportStateOptions.Builder().build()) =
        FollowPuckViewportState(options)

    /**
     * The options, including maxDurationMs, are ignored in this stub; the SDK's default transition
     * animates the camera over a time capped by maxDurationMs.
     */
    fun makeDefaultViewportTransition(options: DefaultViewportTransitionOptions = DefaultViewportTransitionOptions.Builder().build()): ViewportTransition =
        InstantTransition()

    fun makeImmediateViewportTransition(): ViewportTransition = InstantTransition()

    @JvmOverloads
    fun transitionTo(targetState: ViewportState, transition: ViewportTransition? = null, completionListener: CompletionListener? = null) {
        setStatus(ViewportStatus.Transition(transition ?: InstantTransition(), targetState), ViewportStatusChangeReason.TRANSITION_STARTED)
        setStatus(ViewportStatus.State(targetState), ViewportStatusChangeReason.TRANSITION_SUCCEEDED)
        follow()
        completionListener?.onComplete(true)
    }

    fun idle() = setStatus(ViewportStatus.Idle, ViewportStatusChangeReason.IDLE_REQUESTED)

    internal fun onUserInteraction() {
        if (status != ViewportStatus.Idle) setStatus(ViewportStatus.Idle, ViewportStatusChangeReason.USER_INTERACTION)
    }

    private fun setStatus(to: ViewportStatus, reason: ViewportStatusChangeReason) {
        val from = status
        if (from == to) return
        status = to
        observers.forEach { it.onViewportStatusChanged(from, to, reason) }
    }

    /** In a follow state the camera goes to the puck with the state's bearing, zoom, pitch and padding. */
    private fun follow() {
        val state = (status as? ViewportStatus.State)?.state as? FollowPuckViewportState ?: return
        val center = location.lastLocation ?: return
        val o = state.options
        val bearing = when (val b = o.bearing) {
            is FollowPuckViewportStateBearing.Constant -> b.bearing
            FollowPuckViewportStateBearing.SyncWithLocationPuck -> location.lastBearing
            null -> null
        }
        // The camera jumps in one step and animationDurationMs is ignored, unlike the SDK, which
        // animates the camera to each new puck position.
        map.setCamera(CameraOptions.Builder().center(center).bearing(bearing).zoom(o.zoom).pitch(o.pitch).padding(o.padding).build())
    }
}

val MapView.viewport: ViewportPlugin get() = getPlugin(Plugin.MAPBOX_VIEWPORT_PLUGIN_ID)!!
