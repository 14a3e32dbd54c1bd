/*
 * Returns a copy of the camera info with its state set to UserMoving, leaving the target and flags
 * as they were.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraInfo
import com.evdetor.mobile.view_models.maps.CameraState

object UserMovingCameraUpdate: (CameraInfo) -> CameraInfo {
    override fun invoke(it: CameraInfo): CameraInfo =
        it.copy(state = CameraState.UserMoving)
}
