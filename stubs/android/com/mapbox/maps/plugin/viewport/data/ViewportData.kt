// Stands in for the Mapbox Maps SDK's viewport options (com.mapbox.maps.plugin.viewport.data).
package com.mapbox.maps.plugin.viewport.data

import com.mapbox.maps.EdgeInsets

sealed class FollowPuckViewportStateBearing {
    data class Constant(val bearing: Double) : FollowPuckViewportStateBearing()
    object SyncWithLocationPuck : FollowPuckViewportStateBearing()
}

class FollowPuckViewportStateOptions private constructor(
    val bearing: FollowPuckViewportStateBearing?,
    val pitch: Double?,
    val zoom: Double?,
    val padding: EdgeInsets?,
    val animationDurationMs: Long,
) {
    class Builder {
        private var bearing: FollowPuckViewportStateBearing? = FollowPuckViewportStateBearing.SyncWithLocationPuck
        private var pitch: Double? = 45.0
        private var zoom: Double? = 16.35
        /**
         * Null in this stub, so follow() leaves the map's padding as it is; the SDK defaults this
         * to zero insets, and there null means the state leaves padding alone.
         */
        private var padding: EdgeInsets? = null
        private var animationDurationMs = 500L

        fun bearing(bearing: FollowPuckViewportStateBearing?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun padding(padding: EdgeInsets?) = apply { this.padding = padding }
        fun animationDurationMs(duration: Long) = apply { animationDurationMs = duration }
        fun build() = FollowPuckViewportStateOptions(bearing, pitch, zoom, padding, animationDurationMs)
    }
}

class DefaultViewportTransitionOptions private constructor(val maxDurationMs: Long) {
    class Builder {
        private var maxDurationMs = 3500L
        fun maxDurationMs(duration: Long) = apply { maxDurationMs = duration }
        fun build() = DefaultViewportTransitionOptions(maxDurationMs)
    }
}

class ViewportStatusChangeReason private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val IDLE_REQUESTED = ViewportStatusChangeReason("IDLE_REQUESTED")
        @JvmField val TRANSITION_STARTED = ViewportStatusChangeReason("TRANSITION_STARTED")
        @JvmField val TRANSITION_SUCCEEDED = ViewportStatusChangeReason("TRANSITION_SUCCEEDED")
        @JvmField val TRANSITION_FAILED = ViewportStatusChangeReason("TRANSITION_FAILED")
        @JvmField val USER_INTERACTION = ViewportStatusChangeReason("USER_INTERACTION")
    }
}
