/*
 * Returns a copy of the camera info with its state set to Moving and every other field kept.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraInfo
import com.evdetor.mobile.view_models.maps.CameraState

object MovingCameraUpdate: (CameraInfo) -> CameraInfo {
    override fun invoke(it: CameraInfo): CameraInfo =
        it.copy(state = CameraState.Moving)
}
