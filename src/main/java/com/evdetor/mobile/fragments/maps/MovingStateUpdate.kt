/*
 * Returns a copy of the camera info whose state is set to Moving.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraInfo
import com.evdetor.mobile.view_models.maps.CameraState

private object MovingStateUpdate : (CameraInfo) -> CameraInfo {
    override fun invoke(info: CameraInfo): CameraInfo = info.copy(state = CameraState.Moving)
}
