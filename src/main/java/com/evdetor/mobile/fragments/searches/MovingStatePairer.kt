package com.evdetor.mobile.fragments.searches

import app.maps.prefs.CameraInfo

/** Pairs the flag with the latest camera info. */
internal class MovingStatePairer : suspend (Boolean, CameraInfo?) -> Pair<Boolean, CameraInfo?> {
    /**
     * Passes a null camera through unchanged; the consumer treats null as not moving.
     */
    override suspend fun invoke(shown: Boolean, camera: CameraInfo?): Pair<Boolean, CameraInfo?> = shown to camera
}
