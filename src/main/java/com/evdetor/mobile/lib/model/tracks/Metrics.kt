/*
 * Holds one set of ride statistics whose annotated fields map to JSON keys through Gson. Every
 * property defaults to null, so a deserialized or partially built object leaves any absent metric
 * null. The secondary constructor fills a subset of fields from a RideStatsCalculator's intervals.
 */
package com.evdetor.mobile.lib.model.tracks

import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.lib.jobs.RideStatsCalculator
import com.evdetor.mobile.lib.model.troutes.Hill
import java.util.Date

/**
 * duration has no SerializedName, so Gson uses the property name itself as its key; distance is
 * the only mutable constructor property.
 */
class Metrics(
        @SerializedName("id") val id: String? = null,
        @SerializedName("parent_id") val parentId: String? = null,
        @SerializedName("parent_type") val parentType: String? = null,
        @SerializedName("created_at") val created_at: Date? = null,
        @SerializedName("updated_at") val updated_at: Date? = null,
        @SerializedName("ele") val ele: CollectedMetric? = null,
        @SerializedName("speed") val speed: CollectedMetric? = null,
        @SerializedName("grade") val grade: CollectedMetric? = null,
        @SerializedName("watts") val watts: CollectedMetric? = null,
        @SerializedName("cad") val cad: CollectedMetric? = null,
        @SerializedName("hr") val hr: CollectedMetric? = null,
        @SerializedName("temp") val temp: CollectedMetric? = null,
        @SerializedName("distance") var distance: Double? = null,
        @SerializedName("startElevation") val startElevation: Double? = null,
        @SerializedName("endElevation") val endElevation: Double? = null,
        @SerializedName("numPoints") val numPoints: Int? = null,
        @SerializedName("ele_gain") val eleGain: Double? = null,
        @SerializedName("ele_loss") val eleLoss: Double? = null,
        val duration: Long? = null,
        @SerializedName("firstTime") val firstTime: Date? = null,
        @SerializedName("movingTime") val movingTime: Long? = null,
        @SerializedName("stoppedTime") val stoppedTime: Long? = null,
        @SerializedName("pace") val pace: Double? = null,
        @SerializedName("movingPace") val movingPace: Double? = null,
        @SerializedName("ascentTime") val ascentTime: Long? = null,
        @SerializedName("descentTime") val descentTime: Long? = null,
        @SerializedName("vam") val vam: Double? = null,
        @SerializedName("kJ") val kJ: Double? = null,
        @SerializedName("stationary") val stationary: Boolean? = null,
        @SerializedName("hills") val hills: List<Hill>? = null
) {
    // Lives outside the primary constructor, so neither constructor sets it and it starts null.
    var estimatedTime: Double? = null

    // Interval times are divided by 1000 and truncated by toLong, while distance is scaled by
    // 0.001 before division; for example distance 20000 and duration 3600000 give pace 3600 / 20 =
    // 180, and movingTime 2400000 gives speed max 3600 * 20 / 2400 = 30. A zero distance or moving
    // time makes these Double divisions yield Infinity or NaN. Only speed's max is set; the other
    // metrics stay null.
    constructor(
            statsJob: RideStatsCalculator
    ): this (
            distance = statsJob.intervals.distance,
            eleGain = statsJob.intervals.elevationGain,
            eleLoss = statsJob.intervals.elevationLoss,
            duration = (statsJob.intervals.duration / 1000.0).toLong(),
            movingTime = (statsJob.intervals.movingTime / 1000.0).toLong(),
            stoppedTime = (statsJob.intervals.stoppedTime / 1000.0).toLong(),
            pace = (statsJob.intervals.duration / 1000.0) / (statsJob.intervals.distance * 0.001),
            movingPace = (statsJob.intervals.movingTime / 1000.0) / (statsJob.intervals.distance * 0.001),
            speed = CollectedMetric(max = 3600 * (statsJob.intervals.distance * 0.001) / (statsJob.intervals.movingTime / 1000.0)),
            vam = statsJob.intervals.vam
    )
}
