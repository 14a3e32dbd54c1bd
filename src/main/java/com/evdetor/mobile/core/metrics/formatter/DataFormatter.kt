/*
 * Maps each ride metric shown on screen or spoken aloud to its label resources, a short code and a
 * data source whose loader turns a stats object into FormattedData. The companion holds the
 * formatting helpers that the loaders call. Each helper takes a raw number such as meters,
 * milliseconds or meters per second, returns null for values it treats as absent, and otherwise
 * fills in text plus a suffix, a long or short form, or a TTS span for speech. format is the entry
 * point: it picks the metrics and summary to use, lets the source resolve them, and tags the
 * result with its formatter, source type and primary flag. Label strings come from
 * RWAppHelper.instance, so that must be ready before labels or the companion are first used.
 */
package com.evdetor.mobile.core.metrics.formatter

import android.text.Spanned
import android.text.style.TtsSpan
import androidx.annotation.StringRes
import app.main.RWAppHelper
import com.evdetor.mobile.core.UnitConstants
import com.evdetor.mobile.core.model.RWConvert.convertCardinal
import com.evdetor.mobile.core.model.RWConvert.convertTemp
import com.evdetor.mobile.core.model.RWConvert.format12
import com.evdetor.mobile.core.model.RWConvert.format24
import com.evdetor.mobile.core.model.RWConvert.formatPace
import com.evdetor.mobile.core.model.RWConvert.getPaceRaw
import com.evdetor.mobile.core.model.RWConvert.getPercentage
import com.evdetor.mobile.core.model.RWConvert.getTimeSpeech
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.core.model.RWConvertBase.Companion.getDistanceRolloverRaw
import com.evdetor.mobile.core.model.RWConvertBase.Companion.getDistanceSmallRaw
import com.evdetor.mobile.core.model.RWConvertBase.Companion.getDuration
import app.metrics.data.CompositeDataSource
import app.metrics.data.FormattedData
import app.metrics.data.InstantDataSource
import app.metrics.data.IntervalDataSource
import app.metrics.data.NavDataSource
import nl.snp.mobile.R.string as StringIds
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats
import java.util.Calendar
import java.util.Date

/**
 * shortLabel is not unique. Time12 and Time24 both use TIME, ETA12 and ETA24 both use ETA, and
 * DistanceUntilCue and BearingToCue both use CUE, so it cannot serve as a key back to a constant.
 */
enum class DataFormatter(
    @field:StringRes @param:StringRes val labelRes: Int,
    @field:StringRes @param:StringRes val speechLabelRes: Int,
    @field:StringRes @param:StringRes val spinnerLabelRes: Int,
    val shortLabel: String,
    val source: DataSource,
) {
    /**
     * Gain and loss both go through formatElevationChange, which has no lower bound, so these two
     * loaders always produce a value.
     */
    EleGain(
        labelRes = StringIds.ele_gain,
        speechLabelRes = StringIds.s_eleg,
        spinnerLabelRes = StringIds.ele_gain,
        shortLabel = "ELEG",
        source = IntervalDataSource(
            loader = {
                formatElevationChange(it.elevationGain)
            }
        ),
    ),
    EleLoss(
        labelRes = StringIds.ele_loss,
        speechLabelRes = StringIds.s_elel,
        spinnerLabelRes = StringIds.ele_loss,
        shortLabel = "ELEL",
        source = IntervalDataSource(
            loader = {
                formatElevationChange(it.elevationLoss)
            },
        ),
    ),
    /**
     * Pairs an instant reading of elapsedTime with the interval's duration, both formatted by
     * formatDuration, so the display looks the same whichever source CompositeDataSource resolves.
     */
    Duration(
        labelRes = StringIds.duration,
        speechLabelRes = StringIds.s_dur,
        spinnerLabelRes = StringIds.duration,
        shortLabel = "DUR",
        source = CompositeDataSource(
            listOf(
                InstantDataSource({ formatDuration(it.elapsedTime) }),
                IntervalDataSource(loader = { formatDuration(it.duration) }),
            )
        )
    ),
    Speed(
        labelRes = StringIds.speed,
        speechLabelRes = StringIds.s_spd,
        spinnerLabelRes = StringIds.speed,
        shortLabel = "SPD",
        source = InstantDataSource(loader = { formatSpeed(it.averageSpeed) })
    ),
    /**
     * Divides distance by the whole duration. AverageSpeed below uses movingTime instead, so for a
     * positive distance it is at least this figure whenever movingTime is shorter than duration.
     */
    TotalAverageSpeed(
        labelRes = StringIds.speed_raw,
        speechLabelRes = StringIds.s_avs,
        spinnerLabelRes = StringIds.speed_raw,
        shortLabel = "TAS",
        source = IntervalDataSource(loader = { averageSpeed(it.distance, it.duration) })
    ),
    Distance(
        labelRes = StringIds.distance,
        speechLabelRes = StringIds.s_dst,
        spinnerLabelRes = StringIds.distance,
        shortLabel = "DIST",
        source = IntervalDataSource(loader = { distance(it.distance) })
    ),
    VAM(
        labelRes = StringIds.vam,
        speechLabelRes = StringIds.s_vam,
        spinnerLabelRes = StringIds.vam,
        shortLabel = "VAM",
        source = IntervalDataSource(loader = { formatVam(it.vam) })
    ),
    HR(
        labelRes = StringIds.heart_rate,
        speechLabelRes = StringIds.s_hr,
        spinnerLabelRes = StringIds.hr,
        shortLabel = "HR",
        source = InstantDataSource(loader = { formatHeartRate(it.calories) })
    ),
    Cadence(
        labelRes = StringIds.cadence,
        speechLabelRes = StringIds.s_cad,
        spinnerLabelRes = StringIds.cadence,
        shortLabel = "CAD",
        source = InstantDataSource(loader = { formatCadence(it.maxSpeed) })
    ),
    DistanceRemaining(
        labelRes = StringIds.distance_remaining,
        speechLabelRes = StringIds.s_rdst,
        spinnerLabelRes = StringIds.distance_left,
        shortLabel = "RDS",
        source = NavDataSource(loader = { distance(it.average) })
    ),
    Temperature(
        labelRes = StringIds.temperature,
        speechLabelRes = StringIds.s_temp,
        spinnerLabelRes = StringIds.temperature,
        shortLabel = "TMP",
        source = InstantDataSource(loader = { formatTemperature(it.ascentRate) })
    ),
    Power(
        labelRes = StringIds.power,
        speechLabelRes = StringIds.s_pow,
        spinnerLabelRes = StringIds.power,
        shortLabel = "POW",
        source = InstantDataSource(loader = { formatWatts(it.maxHR) })
    ),
    AverageSpeed(
        labelRes = StringIds.speed_avg,
        speechLabelRes = StringIds.s_ams,
        spinnerLabelRes = StringIds.speed_avg,
        shortLabel = "AMS",
        source = IntervalDataSource(loader = { averageSpeed(it.distance, it.movingTime) })
    ),
    MovingTime(
        labelRes = StringIds.moving_time,
        speechLabelRes = StringIds.s_mvt,
        spinnerLabelRes = StringIds.moving_time,
        shortLabel = "MVT",
        source = IntervalDataSource(loader = { formatDuration(it.movingTime) }),
    ),
    Elevation(
        labelRes = StringIds.elevation,
        speechLabelRes = StringIds.s_ele,
        spinnerLabelRes = StringIds.elevation,
        shortLabel = "ELE",
        source = InstantDataSource(loader = { formatElevation(it.ele) }),
    ),
    /**
     * Pace over the full duration, while MovingPace below uses movingTime with the same distance.
     */
    Pace(
        labelRes = StringIds.pace,
        speechLabelRes = StringIds.s_pac,
        spinnerLabelRes = StringIds.pace,
        shortLabel = "PAC",
        source = IntervalDataSource(loader = { pace(it.distance, it.duration) })
    ),
    MovingPace(
        labelRes = StringIds.moving_pace,
        speechLabelRes = StringIds.s_mpac,
        spinnerLabelRes = StringIds.moving_pace,
        shortLabel = "MVP",
        source = IntervalDataSource(loader = { pace(it.distance, it.movingTime) }),
    ),
    /**
     * Ignores the stats passed to the loader and reads the device clock each time it runs. Time24
     * differs only in the 24-hour flag.
     */
    Time12(
        labelRes = StringIds.current_time12,
        speechLabelRes = StringIds.s_time12,
        spinnerLabelRes = StringIds.current_time,
        shortLabel = "TIME",
        source = IntervalDataSource(loader = { formatCurrentTime(false) })
    ),
    Time24(
        labelRes = StringIds.current_time24,
        speechLabelRes = StringIds.s_time24,
        spinnerLabelRes = StringIds.current_time,
        shortLabel = "TIME",
        source = IntervalDataSource(loader = { formatCurrentTime(true) })
    ),
    DistanceUntilCue(
        labelRes = StringIds.distance_to_cue,
        speechLabelRes = StringIds.s_dtc,
        spinnerLabelRes = StringIds.next_cue,
        shortLabel = "CUE",
        source = NavDataSource(loader = { distance(it.maxValue) }),
    ),
    BatteryPct(
        labelRes = StringIds.battery_pct,
        speechLabelRes = StringIds.s_bat,
        spinnerLabelRes = StringIds.battery_pct,
        shortLabel = "BAT",
        source = InstantDataSource(loader = { formatBattery(it.minHR) }),
    ),
    AverageHR(
        labelRes = StringIds.avg_heart_rate,
        speechLabelRes = StringIds.s_ahr,
        spinnerLabelRes = StringIds.avg_hr,
        shortLabel = "AHR",
        source = IntervalDataSource(loader = { formatHeartRate(it.averageHR) })
    ),
    AverageWatts(
        labelRes = StringIds.avg_watts,
        speechLabelRes = StringIds.s_apow,
        spinnerLabelRes = StringIds.avg_watts,
        shortLabel = "APOW",
        source = IntervalDataSource(loader = { formatWatts(it.averageWatts) })
    ),
    Heading(
        labelRes = StringIds.heading,
        speechLabelRes = StringIds.s_hdg,
        spinnerLabelRes = StringIds.heading,
        shortLabel = "HDG",
        source = InstantDataSource(loader = { formatCardinal(it.minSpeed) })
    ),
    BearingToCue(
        labelRes = StringIds.bearing_to_cue,
        speechLabelRes = StringIds.s_btc,
        spinnerLabelRes = StringIds.next_cue,
        shortLabel = "CUE",
        source = NavDataSource(loader = { formatCardinal(it.median) })
    ),
    AverageCadence(
        labelRes = StringIds.avg_cad,
        speechLabelRes = StringIds.s_acad,
        spinnerLabelRes = StringIds.avg_cad,
        shortLabel = "ACAD",
        source = IntervalDataSource(loader = { formatCadence(it.averageCadence) })
    ),
    /**
     * minValue is treated as seconds and truncated by toLong before scaling, so 90.7 becomes 90
     * and then 90000 ms. A negative value makes formatDuration return null.
     */
    ETE(
        labelRes = StringIds.ete,
        speechLabelRes = StringIds.s_ete,
        spinnerLabelRes = StringIds.estimated_time_case,
        shortLabel = "ETE",
        source = NavDataSource(loader = { formatDuration(it.minValue.toLong() * 1000) }),
    ),
    /**
     * Adds the remaining time to the current clock, so a minValue of 600 shows the wall time ten
     * minutes from now.
     */
    ETA12(
        labelRes = StringIds.eta_12,
        speechLabelRes = StringIds.s_eta,
        spinnerLabelRes = StringIds.eta,
        shortLabel = "ETA",
        source = NavDataSource(loader = { formatEta(it.minValue.toLong() * 1000, false) }),
    ),
    ETA24(
        labelRes = StringIds.eta_24,
        speechLabelRes = StringIds.s_eta,
        spinnerLabelRes = StringIds.eta,
        shortLabel = "ETA",
        source = NavDataSource(loader = { formatEta(it.minValue.toLong() * 1000, true) }),
    ),
    /**
     * The loader always returns null, so format hands back an empty FormattedData that is still
     * tagged with None.
     */
    None(
        labelRes = StringIds.empty_string,
        speechLabelRes = StringIds.empty_string,
        spinnerLabelRes = StringIds.empty_string,
        shortLabel = "",
        source = IntervalDataSource(loader = { null }),
    );

    /**
     * Resolved on first access and then cached for the life of the enum constant, so later changes
     * to the string resources are not picked up.
     */
    val label by lazy { stringRes(labelRes) }
    val speechLabel by lazy { stringRes(speechLabelRes) }

    companion object {
        /**
         * Every label, unit suffix and spoken unit in the companion goes through this call, which
         * ties all formatting to RWAppHelper.instance.
         */
        private fun stringRes(@StringRes resId: Int): String = RWAppHelper.instance.getString(resId)
        /**
         * Built eagerly when the companion initialises, so RWAppHelper.instance must be usable
         * before the first companion access.
         */
        private val speedDistUnits = arrayOf(
            arrayOf(stringRes(StringIds.s_meters), stringRes(StringIds.s_feet)),
            arrayOf(stringRes(StringIds.s_kilometers), stringRes(StringIds.s_miles)),
        )
        private val ttsDistUnits = arrayOf(
            arrayOf("meter", "foot"),
            arrayOf("kilometer", "mile"),
        )

        /**
         * With rollover, the raw helper returns the text and a flag telling whether the big unit
         * was chosen. Without rollover, the value always stays in the small unit. The flag selects
         * both the short suffix and the row of speedDistUnits, whose column comes from
         * RWConvertBase.METRIC_INDEX.
         */
        private fun formatDistance(
            distance: Double,
            rollover: Boolean,
            roundSmall: RWConvertBase.RoundType,
            roundBig: RWConvertBase.RoundType
        ): FormattedData {
            val (dist, units) = if (rollover) getDistanceRolloverRaw(distance, roundSmall, roundBig)
            else getDistanceSmallRaw(distance, roundSmall) to false
            val idx = if (units) 1 else 0
            return FormattedData(
                text = dist,
                suffix = if (units) RWConvertBase.BIG_LABEL else RWConvertBase.SMALL_LABEL,
                longText = speedDistUnits[idx][RWConvertBase.METRIC_INDEX]
            )
        }

        /**
         * Negative distances, including any sentinel below zero, give null. NaN fails the
         * comparison and also gives null. Zero is formatted. By default the small unit has no
         * decimals and the rolled-over big unit has one.
         */
        fun distance(
            distance: Double, roundSmall: RWConvertBase.RoundType = RWConvertBase.RoundType.NoDecimals,
            roundBig: RWConvertBase.RoundType = RWConvertBase.RoundType.One
        ): FormattedData? {
            return if (distance >= 0) formatDistance(distance, true, roundSmall, roundBig) else null
        }

        /**
         * Negative input means absent. The text and the spoken span are built separately from the
         * same millis, so both always describe the same value.
         */
        fun formatDuration(millis: Long): FormattedData? {
            if (millis < 0) return null
            val dur = getDuration(millis, true, true)
            val speech = getTimeSpeech(millis, true)
            return FormattedData(
                text = dur,
                spannable = speech
            )
        }

        /**
         * Negative values and NaN give null because the comparison fails. The value is rounded to
         * a whole number before the bpm suffix is added.
         */
        fun formatHeartRate(heartRate: Double): FormattedData? {
            return if (heartRate >= 0) FormattedData(
                text = RWConvertBase.format(heartRate, RWConvertBase.RoundType.NoDecimals),
                suffix = stringRes(StringIds.bpm),
                longText = null,
            )
            else null
        }

        /**
         * time is in seconds and divisor is the distance scaled by UnitConstants.KM_PER_METER. A
         * zero distance makes a Double division that yields Infinity or NaN instead of throwing.
         * Whatever getPaceRaw returns, a null from it makes this function return null too.
         */
        fun pace(distance: Double, durationMs: Long): FormattedData? {
            val time = durationMs.toDouble() / 1000.0
            val divisor = (distance * UnitConstants.KM_PER_METER)
            val minutesPerMile = time / divisor
            val pace = getPaceRaw(minutesPerMile)
            return pace?.let {
                FormattedData(
                    text = formatPace(it),
                    spannable = getTimeSpeech(it, false)
                )
            }
        }

        /**
         * The same reading is kept at two precisions: one decimal for text and none for shortText.
         * The spoken unit is in longText.
         */
        fun formatWatts(power: Double): FormattedData? {
            return if (power >= 0) FormattedData(
                text = RWConvertBase.format(power, RWConvertBase.RoundType.One),
                suffix = stringRes(StringIds.watts_units),
                shortText = RWConvertBase.format(power, RWConvertBase.RoundType.NoDecimals),
                longText = stringRes(StringIds.watts_units_speech),
            )
            else null
        }

        /**
         * Converts meters per second to big units per hour by scaling by METERS_TO_BIG and then by
         * 3600 seconds. Negative speeds and NaN give null.
         */
        fun formatSpeed(metersPerSecond: Double): FormattedData? {
            if (metersPerSecond >= 0) {
                val s = metersPerSecond * RWConvertBase.METERS_TO_BIG * 3600
                return FormattedData(
                    text = RWConvertBase.format(s, RWConvertBase.RoundType.One),
                    suffix = RWConvertBase.SPEED_LABEL,
                    longText = RWConvertBase.SPEED_LABEL_SPEECH
                )
            }
            return null
        }

        /**
         * Only exactly -274.0, which lies below absolute zero, is treated as no reading. Every
         * other value, including other impossible ones, is converted and shown.
         */
        fun formatTemperature(celcius: Double): FormattedData? {
            if (celcius != -274.0) {
                val temp = convertTemp(celcius)
                return FormattedData(
                    text = RWConvertBase.format(temp, RWConvertBase.RoundType.One),
                    suffix = RWConvertBase.TEMP_LABEL
                )

            }
            return null
        }

        /**
         * The text keeps the formatted string. The spoken copy has its colons replaced with spaces
         * and carries a TtsSpan built from the Calendar fields, so speech engines read the time
         * rather than the punctuation.
         */
        fun formatTime(time: Date, is24: Boolean): FormattedData {
            val string = if (is24) format24.format(time) else format12.format(time)
            val ttsDisplayString = string.replace(":", " ")
            val calendar = Calendar.getInstance().apply { setTime(time) }
            // Calendar.HOUR gives 0 for twelve o'clock. In 12-hour mode that 0 is replaced by 12,
            // so 00:30 is spoken with hour 12, while 24-hour mode keeps 0.
            val hrRaw = calendar[if (is24) Calendar.HOUR_OF_DAY else Calendar.HOUR]
            val timeTts = TtsSpan.TimeBuilder()
                .setHours(hrRaw.takeIf { it != 0 || is24 } ?: 12)
                .setMinutes(calendar.get(Calendar.MINUTE))
                .build()
            val ds = android.text.SpannableStringBuilder()
                .append(ttsDisplayString, timeTts, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return FormattedData(
                text = string,
                spannable = ds,
            )
        }

        /**
         * Has no range check, so it never returns null despite its nullable type. Negative values
         * are formatted as they are.
         */
        fun formatVam(vam: Double): FormattedData? {
            return FormattedData(
                text = RWConvertBase.format(vam, RWConvertBase.RoundType.NoDecimals),
                suffix = stringRes(StringIds.vam_units),
            )
        }

        /**
         * Converts durationMs to seconds and divides: 1000 m over 200000 ms gives 5 m/s before
         * formatSpeed. A zero duration gives speed 0.0 instead of a division, and a negative
         * distance gives null through formatSpeed.
         */
        fun averageSpeed(distance: Double, durationMs: Long): FormattedData? {
            val dur = durationMs.takeIf { it != 0L }?.let { distance / (it.toDouble() / 1000.0) } ?: 0.0
            return formatSpeed(dur)
        }

        fun formatCadence(cadence: Double): FormattedData? {
            return if (cadence >= 0) FormattedData(
                text = RWConvertBase.format(cadence, RWConvertBase.RoundType.NoDecimals),
            )
            else null
        }

        /**
         * Any bearing is passed to convertCardinal without a check, so this never returns null.
         */
        fun formatCardinal(bearing: Double): FormattedData? {
            return FormattedData(
                text = convertCardinal(bearing),
            )
        }

        /**
         * Reads the current clock on every call, so each refresh shows the time at the moment of
         * loading.
         */
        fun formatCurrentTime(is24: Boolean): FormattedData {
            val time = Calendar.getInstance().time
            return formatTime(time, is24)
        }

        /**
         * A value of exactly -500 is still formatted. Elevation never rolls over to the big unit,
         * because rollover is false.
         */
        fun formatElevation(elevation: Double): FormattedData? {
            if (elevation < -500) return null // aka "No data"
            return formatDistance(elevation, false, RWConvertBase.RoundType.NoDecimals, RWConvertBase.RoundType.NoDecimals)
        }

        fun formatElevationChange(elevation: Double): FormattedData {
            return formatDistance(elevation, false, RWConvertBase.RoundType.NoDecimals, RWConvertBase.RoundType.NoDecimals)
        }

        /**
         * millis is a duration still to come, not an absolute time. Negative values give null, and
         * the result is the current time plus millis.
         */
        fun formatEta(millis: Long, is24: Boolean): FormattedData? {
            return if (millis >= 0) formatTime(Date(millis + System.currentTimeMillis()), is24) else null
        }

        /**
         * Expects a fraction from 0 to 1 inclusive, so 0.5 is passed to getPercentage. Values
         * outside that range, and NaN, give null.
         */
        fun formatBattery(pct: Double): FormattedData? {
            return if (pct >= 0 && pct <= 1) {
                val batString = getPercentage(pct)
                return FormattedData(
                    text = batString,
                )
            } else {
                null
            }
        }
    }

    /**
     * Explicit metrics and activityStats override the ones taken from rideStats. If all three
     * arguments are null, resolve receives only nulls. The result is never null: a missing value
     * becomes an empty FormattedData.
     */
    fun format(
        rideStats: RideStats? = null,
        metrics: MetricSet? = null,
        activityStats: ActivityStats? = null
    ): FormattedData {
        val metrics = metrics ?: rideStats?.metrics
        val stats = activityStats ?: rideStats?.summary
        val (data, sourceType, primary) = source.resolve(rideStats, metrics, stats)
        val fdata = data ?: FormattedData()
        // These fields are set after resolving, so callers can always tell which formatter, which
        // kind of source and whether it was the primary value, even for empty data.
        fdata.formatter = this
        fdata.sourceType = sourceType
        fdata.isPrimary = primary
        return fdata
    }
}
