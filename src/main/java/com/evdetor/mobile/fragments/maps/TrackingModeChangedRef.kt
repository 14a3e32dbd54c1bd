/*
 * Forwards each tracking mode change to the wrapped map's resetBearingIfCompassOnly.
 */
package com.evdetor.mobile.fragments.maps

private class TrackingModeChangedRef(private val receiver: RWMap) : (RWMap.TrackingMode) -> Unit {
    override fun invoke(mode: RWMap.TrackingMode) { receiver.resetBearingIfCompassOnly(mode) }
}
