/*
 * Stops every running camera animation on the given Mapbox camera animations plugin.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin

private object CancelAnimatorsAction : (CameraAnimationsPlugin) -> Unit {
    override fun invoke(location: CameraAnimationsPlugin) {
        location.cancelAllAnimators()
    }
}
