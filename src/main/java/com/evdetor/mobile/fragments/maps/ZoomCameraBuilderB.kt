/*
 * Sets the given zoom on a camera builder, passing a null zoom through unchanged.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.CameraOptions

private class ZoomCameraBuilderB(private val zoom: Double?) :
    (CameraOptions.Builder) -> CameraOptions.Builder {
    override fun invoke(it: CameraOptions.Builder): CameraOptions.Builder = it.zoom(zoom)
}
