/*
 * Clicks go into one unlimited channel that the map drains through events. The location button's
 * look and the fullscreen button's visibility are driven by coroutines in the lifecycle owner's
 * scope, so they stop with it. locationButtonState combines three view-model flows and is also
 * read at tap time to tag each Location event. The fullscreen button writes
 * viewModel.fullscreenMode directly instead of sending an event.
 */
package com.evdetor.mobile.model

import android.content.res.Resources
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.maps.prefs.RouteMapViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import nl.snp.mobile.R

/**
 * The buttons laid over a map (zoom, show location, fullscreen). Taps on them come out as
 * [events] for the map; the location and fullscreen buttons follow the view model's modes.
 */
class MapControls(view: View, private val viewModel: RouteMapViewModel, lifecycleOwner: LifecycleOwner, resources: Resources) {
    enum class FullscreenMode { Disabled, Collapsed, Expanded }

    enum class LocationButtonMode { Disabled, Simple, Explore }

    /**
     * Each state carries its mode; Hidden is the only state of Disabled.
     */
    enum class LocationButtonState(val mode: LocationButtonMode) {
        Hidden(LocationButtonMode.Disabled),
        SimpleInactive(LocationButtonMode.Simple),
        SimpleActive(LocationButtonMode.Simple),
        ExploreInactive(LocationButtonMode.Explore),
        ExploreActive(LocationButtonMode.Explore),
        ExploreUnavailable(LocationButtonMode.Explore),
    }

    sealed class Event {
        object ZoomIn : Event()
        object ZoomOut : Event()
        /**
         * Carries the state at tap time, so the receiver can tell what the tap means in each mode.
         */
        class Location(val state: LocationButtonState) : Event()
    }

    /**
     * Unlimited capacity keeps trySend from failing for lack of room, and taps made before
     * anything receives are buffered.
     */
    private val eventChannel = Channel<Event>(Channel.UNLIMITED)
    /**
     * Exposed as a channel, not a flow, so each event reaches only one receiver.
     */
    val events: ReceiveChannel<Event> get() = eventChannel

    /**
     * Simple: active while the location is shown. Explore: active while the camera follows the
     * location, unavailable while it can't be shown.
     */
    val locationButtonState: StateFlow<LocationButtonState> =
        combine(viewModel.locationButtonMode, viewModel.showingLocation, viewModel.following) { mode, showing, following ->
            when (mode) {
                LocationButtonMode.Disabled -> LocationButtonState.Hidden
                LocationButtonMode.Simple -> if (showing) LocationButtonState.SimpleActive else LocationButtonState.SimpleInactive
                LocationButtonMode.Explore -> when {
                    // Showing is checked before following: Explore with following true but showing
                    // false gives ExploreUnavailable.
                    !showing -> LocationButtonState.ExploreUnavailable
                    following -> LocationButtonState.ExploreActive
                    else -> LocationButtonState.ExploreInactive
                }
            }
        }.stateIn(lifecycleOwner.lifecycleScope, SharingStarted.Eagerly, LocationButtonState.Hidden)

    init {
        // Buttons missing from the layout are skipped by the null-safe calls.
        view.findViewById<View>(R.id.zoom_in_button)?.setOnClickListener { eventChannel.trySend(Event.ZoomIn) }
        view.findViewById<View>(R.id.zoom_out_button)?.setOnClickListener { eventChannel.trySend(Event.ZoomOut) }
        val locationButton = view.findViewById<View>(R.id.v_show_location)
        // Reads the eagerly shared state, which stays Hidden until all three flows have emitted.
        locationButton?.setOnClickListener { eventChannel.trySend(Event.Location(locationButtonState.value)) }
        locationButtonState.onEach { state ->
            locationButton?.visibility = if (state == LocationButtonState.Hidden) View.GONE else View.VISIBLE
            // ExploreUnavailable and the inactive states stay visible but are not activated.
            locationButton?.isActivated = state == LocationButtonState.SimpleActive || state == LocationButtonState.ExploreActive
        }.launchIn(lifecycleOwner.lifecycleScope)

        // The fullscreen button switches between collapsed and expanded; it is hidden when
        // fullscreen is disabled.
        val fullscreenButton = view.findViewById<View>(R.id.v_fullscreen)
        fullscreenButton?.setOnClickListener {
            viewModel.fullscreenMode.value = when (viewModel.fullscreenMode.value) {
                FullscreenMode.Collapsed -> FullscreenMode.Expanded
                FullscreenMode.Expanded -> FullscreenMode.Collapsed
                // A click while Disabled leaves the mode unchanged.
                FullscreenMode.Disabled -> FullscreenMode.Disabled
            }
        }
        viewModel.fullscreenMode.onEach { mode ->
            fullscreenButton?.visibility = if (mode == FullscreenMode.Disabled) View.GONE else View.VISIBLE
        }.launchIn(lifecycleOwner.lifecycleScope)
    }
}
