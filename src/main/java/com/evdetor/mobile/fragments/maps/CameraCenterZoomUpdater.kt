/*
 * Puts a CameraMove into a camera options builder: the center is always set from its position, and
 * the zoom only when one is given.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraMove
import com.mapbox.maps.CameraOptions

class CameraCenterZoomUpdater(private val cameraMove: CameraMove): (CameraOptions.Builder) -> CameraOptions.Builder {
    override fun invoke(it: CameraOptions.Builder): CameraOptions.Builder {
        it.center(RWMap.toPoint(cameraMove.position))
        // A null zoom leaves zoom unset on the builder.
        cameraMove.zoom?.let { zoom -> it.zoom(zoom) }
        return it
    }
}
