/*
 * Sets a fixed non-null zoom value on a camera builder and returns that builder.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.CameraOptions

private class ZoomValueBuilder(private val value: Double) :
    (CameraOptions.Builder) -> CameraOptions.Builder {
    override fun invoke(it: CameraOptions.Builder): CameraOptions.Builder = it.zoom(value)
}
