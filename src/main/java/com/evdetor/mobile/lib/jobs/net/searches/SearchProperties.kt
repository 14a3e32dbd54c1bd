/*
 * Gson-mapped explore properties of a search response. The raw bounding_box list is turned into
 * LatLngBounds on every read, and the remaining fields map straight from their JSON names.
 */
package com.evdetor.mobile.lib.jobs.net.searches

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.searches.SearchResultLatLng
import model.geo.GeoCircle

@Keep
@Suppress("unused")
class SearchProperties {
    @SerializedName("bounding_box")
    private var rawBoundingBox: List<SearchResultLatLng>? = null
    val boundingBox: LatLngBounds?
        get() = rawBoundingBox?.let { SearchResultLatLng.asLatLngBounds(it) }

    @SerializedName("next_page_url")
    var nextPageUrl: String? = null

    @SerializedName("length_min")
    var lengthMin: Int? = null

    @SerializedName("inspect_hex")
    var inspectBox: GeoCircle? = null
        private set

    @SerializedName("bounding_box_extended")
    var extendedBoundingBox: Boolean? = null
        private set
}
