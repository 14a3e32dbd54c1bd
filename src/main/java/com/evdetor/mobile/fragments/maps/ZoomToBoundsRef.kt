/*
 * Forwards each bounds-zoom request to the wrapped map's zoomToBounds.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.BoundsZoom

private class ZoomToBoundsRef(private val receiver: RWMap) : (BoundsZoom) -> Unit {
    override fun invoke(boundsZoom: BoundsZoom) { receiver.zoomToBounds(boundsZoom) }
}
