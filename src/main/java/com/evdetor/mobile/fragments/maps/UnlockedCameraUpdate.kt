/*
 * Returns a copy of the camera info with willMoveToDisplayedLocation set to false, undoing
 * LockedCameraUpdate.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraInfo

object UnlockedCameraUpdate: (CameraInfo) -> CameraInfo {
    override fun invoke(it: CameraInfo): CameraInfo =
        it.copy(willMoveToDisplayedLocation = false)
}
