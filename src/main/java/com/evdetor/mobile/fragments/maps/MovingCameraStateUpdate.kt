/*
 * Returns a copy of the camera info marked Moving and aimed at the given options, with its other
 * fields unchanged.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraInfo
import com.mapbox.maps.CameraOptions
import com.evdetor.mobile.view_models.maps.CameraState

private class MovingCameraStateUpdate(private val options: CameraOptions) : (CameraInfo) -> CameraInfo {
    override fun invoke(info: CameraInfo): CameraInfo { return info.copy(state = CameraState.Moving, target = options) }
}
