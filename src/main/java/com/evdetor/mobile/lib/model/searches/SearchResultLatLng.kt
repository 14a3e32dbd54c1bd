/*
 * Holds one JSON coordinate pair whose parts may each be missing, and turns it into a LatLng only
 * when both are present.
 */
package com.evdetor.mobile.lib.model.searches

import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import kotlinx.serialization.Serializable

@Serializable
data class SearchResultLatLng(
    @SerializedName("lat") var lat: Double? = null,
    @SerializedName("lng") var lng: Double? = null
) {
    fun asLatLng(): LatLng? {
        val lt = lat ?: return null
        val lg = lng ?: return null

        return LatLng(lt, lg)
    }

    companion object {
        /**
         * Expects exactly two points, southwest first and northeast last; a list of any other
         * size, or a point missing a coordinate, gives null.
         */
        fun asLatLngBounds(list: List<SearchResultLatLng>): LatLngBounds? {
            if (list.size != 2) {
                return null
            }

            val sw = list.first().asLatLng() ?: return null
            val ne = list.last().asLatLng() ?: return null

            // The LatLngBounds constructor receives northeast first, then southwest.
            return LatLngBounds(ne, sw)
        }
    }
}
