/*
 * Camera options mapper that ignores the map and returns the given options unchanged, as passed to
 * updateCamera on padding changes.
 */
package com.evdetor.mobile.fragments.maps

object IdentityCameraOptionsMapper: (com.mapbox.maps.MapboxMap, com.mapbox.maps.CameraOptions) -> com.mapbox.maps.CameraOptions {
    override fun invoke(map: com.mapbox.maps.MapboxMap, options: com.mapbox.maps.CameraOptions): com.mapbox.maps.CameraOptions =
        options
}
