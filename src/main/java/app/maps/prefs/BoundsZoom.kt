/*
 * Bounds for the camera to fit, with animation off by default.
 */
package app.maps.prefs

import com.evdetor.mobile.core.model.LatLngBounds

data class BoundsZoom(val bounds: LatLngBounds, val animated: Boolean = false)
