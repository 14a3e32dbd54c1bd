/*
 * Supplies camera options built from the stored CameraInfo position and ignores both the map and
 * the incoming options.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraInfo
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.toCameraOptions

private class CameraOptionsProvider(private val cameraInfo: CameraInfo) : (MapboxMap, CameraOptions) -> CameraOptions {
    override fun invoke(map: MapboxMap, options: CameraOptions): CameraOptions {
        return cameraInfo.position.toCameraOptions()
    }
}
