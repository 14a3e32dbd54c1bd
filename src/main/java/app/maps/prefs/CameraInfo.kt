/*
 * Snapshot of the map camera: the Mapbox camera state, safe bounds, an optional target, the
 * view-model state and readiness flags; isIdle is true only in the Idle state with no pending
 * move.
 */
package app.maps.prefs

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.evdetor.mobile.core.model.LatLngBounds

data class CameraInfo(
    val position: CameraState,
    val safeBounds: LatLngBounds,
    val target: CameraOptions?,
    val state: com.evdetor.mobile.view_models.maps.CameraState,
    val ready: Boolean,
    val willMoveToDisplayedLocation: Boolean
) {
    val isIdle: Boolean
        get() {
            return state == com.evdetor.mobile.view_models.maps.CameraState.Idle && !willMoveToDisplayedLocation
        }
}
