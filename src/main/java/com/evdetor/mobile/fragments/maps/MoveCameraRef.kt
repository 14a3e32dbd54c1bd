/*
 * Forwards each camera move it receives to the wrapped map's moveCamera.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraMove

private class MoveCameraRef(private val receiver: RWMap) : (CameraMove) -> Unit {
    override fun invoke(move: CameraMove) { receiver.moveCamera(move) }
}
