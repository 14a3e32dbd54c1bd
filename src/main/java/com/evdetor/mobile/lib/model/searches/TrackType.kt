package com.evdetor.mobile.lib.model.searches

import com.google.gson.annotations.SerializedName

/**
 * Track shapes for searches; each constant's Gson name matches its param string, so the same text
 * works in JSON and in requests.
 */
enum class TrackType(val param: String) {
    @SerializedName("unknown") Unknown("unknown"),
    @SerializedName("point_to_point") PointToPoint("point_to_point"),
    @SerializedName("out_and_back") OutAndBack("out_and_back"),
    @SerializedName("loop") Loop("loop"),
}
