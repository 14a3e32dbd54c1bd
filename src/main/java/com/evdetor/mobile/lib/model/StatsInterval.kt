/*
 * Holds the stats for one interval: its totals, an ordered string map of available data, and a
 * list of subintervals. Each subinterval carries bar data keyed by string and can link to another
 * interval through a Type and a value. Gson SerializedName annotations map the JSON keys onto
 * these fields. The companion builds the gzip JSON cache path for one user, interval and value.
 */
package com.evdetor.mobile.lib.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.lib.util.CacheDirs
import java.io.File
import java.util.Locale

class StatsInterval {
    enum class Type {
        @SerializedName("week") WEEK,
        @SerializedName("month") MONTH,
        @SerializedName("year") YEAR,
        @SerializedName("career") CAREER;

        /**
         * Lowercases with Locale.US so WEEK always gives "week", matching its serialized name
         * whatever the device locale.
         */
        val value: String get() = this.name.lowercase(Locale.US)
    }

    val interval: Interval = Interval()

    data class Interval(
        val description: String = "",
        val trips: Long = 0,
        val movingTime: Long = 0,
        val distance: Double = 0.0,
        val elevationGain: Double = 0.0,
        val caloriesBurned: Long = 0,
        val photosUploaded: Long = 0,
    )

    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    val availableData: LinkedHashMap<String, String> = linkedMapOf()

    data class SubIntervalDatum(
        val barHeight: Float = 0f,
        val description: String = "",
        val color: String = "#FF000000",
    )

    data class SubInterval(
        val description: String = "",
        val linkedIntervalType: Type? = null,
        val linkedIntervalValue: String? = null,
        val data: Map<String, SubIntervalDatum>,
    )

    @SerializedName("subintervals")
    val subIntervals: List<SubInterval> = listOf()

    companion object {
        fun getCacheFile(ctx: Context, userId: String, interval: String, intervalValue: String): File {
            // For userId "u1", interval "week" and intervalValue "3", this gives <cache
            // path>/stats_interval/u1_week_3.json.gz; no directory is created here.
            return File("${CacheDirs.getCachePath(ctx)}${File.separator}stats_interval${File.separator}${userId}_${interval}_${intervalValue}.json.gz")
        }
    }
}
