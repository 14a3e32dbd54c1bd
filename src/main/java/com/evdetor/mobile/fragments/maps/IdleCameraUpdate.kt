/*
 * Returns a copy of the camera info with the target cleared and the state set to Idle.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraInfo
import com.evdetor.mobile.view_models.maps.CameraState

object IdleCameraUpdate: (CameraInfo) -> CameraInfo {
    override fun invoke(it: CameraInfo): CameraInfo =
        it.copy(target = null, state = CameraState.Idle)
}
