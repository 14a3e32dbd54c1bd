/*
 * Summary statistics for one metric as parsed by Gson; every field is nullable and defaults to
 * null, so missing JSON keys stay null.
 */
package com.evdetor.mobile.lib.model.tracks

import com.google.gson.annotations.SerializedName

class CollectedMetric(
    @SerializedName("max") val max: Double? = null,
    @SerializedName("min") val min: Double? = null,
    @SerializedName("max_i") val maxIdx: Int? = null,
    @SerializedName("min_i") val minIdx: Int? = null,
    @SerializedName("avg") val avg: Double? = null,
    @SerializedName("normalized") val normalized: Double? = null,
)
