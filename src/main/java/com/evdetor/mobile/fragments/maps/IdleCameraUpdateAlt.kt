/*
 * Returns a copy of the camera info with its target set to null and its state set to Idle, leaving
 * all other fields as they were.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraInfo
import com.evdetor.mobile.view_models.maps.CameraState

object IdleCameraUpdateAlt: (CameraInfo) -> CameraInfo {

    override fun invoke(it: CameraInfo): CameraInfo {
        return it.copy(
            target = null,
            state = CameraState.Idle,
        )
    }
}
