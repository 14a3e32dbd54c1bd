/*
 * Seeds a camera builder with the app's current location as its center and the view model's zoom
 * level, then returns the same builder.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.CameraOptions
import com.evdetor.mobile.RWApp

internal class InitialCameraBuilder(private val map: RWMap) : (CameraOptions.Builder) -> CameraOptions.Builder {
    override fun invoke(it: CameraOptions.Builder): CameraOptions.Builder {
        return it.center(RWMap.toPoint(RWApp.getApp().getCurrentLatLng()))
                .zoom(map.viewModel.zoomLevel)
    }

}
