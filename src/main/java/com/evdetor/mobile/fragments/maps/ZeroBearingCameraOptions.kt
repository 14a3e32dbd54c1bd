/*
 * Sets the bearing to 0 on a camera options builder, which turns the map to face north.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.CameraOptions

object ZeroBearingCameraOptions: (CameraOptions.Builder) -> CameraOptions.Builder {
    override fun invoke(it: CameraOptions.Builder): CameraOptions.Builder =
        it.bearing(0.0)
}
