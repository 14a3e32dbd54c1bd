/*
 * Camera move to a point; zoom is optional and animation defaults on.
 */
package app.maps.prefs

import com.evdetor.mobile.core.model.LatLng

data class CameraMove(val position: LatLng, val zoom: Double? = null, val animated: Boolean = true)
