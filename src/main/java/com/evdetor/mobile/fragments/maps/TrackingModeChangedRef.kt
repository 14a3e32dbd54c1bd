package com.evdetor.mobile.fragments.maps

/**
 * Forwards each tracking mode change to onTrackingModeChanged on the held map.
 */
private class TrackingModeChangedRef(private val receiver: RWMap) : (RWMap.TrackingMode) -> Unit {
    override fun invoke(p1: RWMap.TrackingMode) { receiver.resetBearingIfCompassOnly(p1) }
}
