/*
 * Circle read by Gson; center stays private and is read through toLatLng.
 */
package model.geo

import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.core.model.LatLng

class GeoCircle {
    @SerializedName("center")
    private val center: List<Double> = listOf(0.0, 0.0)

    @SerializedName("radius")
    var radius: Double = 0.0
        private set

    fun toLatLng(): LatLng {
        // Uses the first and last list elements; an empty center list throws.
        return LatLng(center.first(), center.last())
    }
}
