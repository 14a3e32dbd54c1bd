/*
 * Turns raw measurements into display and speech text: distances, durations, speeds, paces,
 * percentages, compass headings and temperatures. The metric flag and the conversion factors come
 * from RWConvertBase. Localized words come from app string resources fetched through RWApp. Speech
 * output carries TtsSpan measure spans so a text-to-speech engine reads each number with its unit.
 */
package com.evdetor.mobile.core.model

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TtsSpan
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.model.RWConvertBase.Companion.SplitDuration
import nl.snp.mobile.R.string as StringIds
import java.math.RoundingMode
import java.text.DateFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.roundToLong

object RWConvert : RWConvertBase() {
    // Time formatters
    @JvmField val format12: DateFormat = SimpleDateFormat("h:mm")
    @JvmField val format24: DateFormat = SimpleDateFormat("HH:mm")
    val formatTimeShort: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

    private val cards = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW", "N")

    /**
     * The visible text is the number followed by the localized label, while the span carries the
     * number and unit name for speech.
     */
    private fun appendMeasure(sb: SpannableStringBuilder, value: Long, label: Int, unit: String) {
        sb.append("$value${RWApp.getApp().getString(label)}",
            TtsSpan.MeasureBuilder().setNumber(value).setUnit(unit).build(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    @JvmStatic
    fun getDistanceForSpeech(distance: Double): String {
        val app = RWApp.getApp()

        // Round down to the nearest quarter of a big unit
        val qdist = floor(distance * METERS_TO_BIG * 4) / 4
        val full = floor(qdist).toInt()
        val piece = ((qdist - full) * 4).toInt()

        // A whole number gets -1, meaning no fraction is spoken, except below one unit, where a
        // quarter is used instead.
        val quarter = when(piece) {
            0 -> if (full < 1) StringIds.a_quarter else -1
            1 -> StringIds.a_quarter
            2 -> StringIds.a_half
            else -> StringIds.three_quarters
        }

        val specialCaseShortMeters = full == 0 && metric

        // Singular for a bare 1 or a fraction alone, plural otherwise, so 1.75 takes the plural;
        // metric under one unit uses meters.
        val bigUnit = if(full < 2 && (quarter == -1 || full <= 0)) {
            if (specialCaseShortMeters) StringIds.s_meters else if (metric) StringIds.kilometer else StringIds.mile
        } else {
            if (metric) StringIds.kilometers else StringIds.miles
        }
        val bigUnitText = app.getString(bigUnit)

        val partialUnit = if (specialCaseShortMeters) {
            // Rounds to the nearest 50: 730 gives 14.6, rounded to 15, times 50 = 750.
            val rounded = (distance / 50.0).roundToInt() * 50
            rounded.toString()
        } else if(quarter > -1) {
            app.getString(quarter)
        } else {
            null
        }

        return if (full > 0) {
            if (quarter > -1) app.getString(StringIds.d_b_b, full, partialUnit, bigUnitText)
            else app.getString(StringIds.b_b, full.toString(), bigUnitText)
        } else {
            app.getString(StringIds.b_b, partialUnit, bigUnitText)
        }
    }

    private fun getPercentageFormatter(minDecimals: Int? = null, roundingMode: RoundingMode? = null): NumberFormat {
        val format = NumberFormat.getPercentInstance()

        if (minDecimals != null) {
            format.minimumFractionDigits = minDecimals
        }
        if (roundingMode != null) {
            format.roundingMode = roundingMode
        }

        return format
    }

    @JvmStatic
    fun getTimeSpeech(seconds: Long, includeSeconds: Boolean): Spannable {
        val sb = SpannableStringBuilder()
        val parts = SplitDuration(seconds, includeSeconds)

        if (parts.days > 0) appendMeasure(sb, parts.days, StringIds.s_days, "day")
        if (parts.hours > 0) appendMeasure(sb, parts.hours, StringIds.s_hours, "hour")
        if (parts.minutes > 0) appendMeasure(sb, parts.minutes, StringIds.s_minutes, "minute")
        // When no other part was added, seconds are appended even if zero, so the result is never
        // empty.
        if (parts.seconds > 0 || sb.isEmpty()) appendMeasure(sb, parts.seconds, StringIds.s_seconds, "second")

        return sb
    }

    @JvmStatic
    fun localize() {
        val app = RWApp.getApp()
        val r = app.resources
        val localText = arrayOf(
            r.getString(StringIds.kilometers_label),
            r.getString(StringIds.miles_label),
            r.getString(StringIds.meters_label),
            r.getString(StringIds.feet_label),
            r.getString(StringIds.kph_label),
            r.getString(StringIds.mph_label),
            r.getString(StringIds.s_kph),
            r.getString(StringIds.s_mph)
        )

        localise(localText)
    }

    fun getBigDuration(seconds: Long, includeSeconds: Boolean): String {
        val parts = SplitDuration(seconds, includeSeconds)
        val sb = StringBuilder()

        if(parts.days > 0) {
            sb.append(parts.days)
            sb.append("d ")
        }

        if(parts.hours > 0) {
            sb.append(String.format("%02dh ", parts.hours))
        }

        // Minutes appear only without days: 1 hour 5 minutes gives 01h 05m, while 2 days 3 hours
        // gives 2d 03h.
        if(parts.days == 0L) {
            sb.append(String.format("%02dm", parts.minutes))
        }

        return sb.toString()
    }

    fun getNonzeroPercentageOrNull(percentage: Double, minDecimals: Int? = null, roundingMode: RoundingMode? = null): String? {
        val format = getPercentageFormatter(minDecimals, roundingMode)
        val formatted = format.format(percentage)
        // Parsing back tests the rounded text: 0.004 shows as 0% and gives null, but with
        // minDecimals 1 shows 0.4% and is kept.
        val number = try {
            format.parse(formatted)
        } catch (e: ParseException) {
            null
        }

        return if (number == null || number.toDouble() == 0.0) null
               else                                             formatted
    }

    @JvmStatic
    fun convertCardinal(degrees: Double): String {
        return if (degrees == -400.0) {
            "-"
        } else {
            // Normalizes into 0–360, shifts by half a sector and divides by 45, giving 0–8; the
            // second N covers 337.5–360. E.g. -90 becomes 270, and 292.5/45 = 6.5 gives W.
            val index = floor((((degrees % 360) + 360) % 360 + 22.5) / 45.0).toInt()
            cards[index]
        }
    }

    @JvmStatic
    fun convertTemp(celcius: Double) = celcius * TEMP_CONVERSION + TEMP_DELTA

    /**
     * A NaN speed gives a null raw pace, which formatPace prints as a dash.
     */
    @JvmStatic
    fun getPace(speedMeters: Double) = getPaceRaw(speedMeters).let(::formatPace)
    fun getPercentage(percentage: Double, minDecimals: Int? = null, roundingMode: RoundingMode? = null): String {
        val formatter = getPercentageFormatter(minDecimals, roundingMode)
        return formatter.format(percentage)
    }
    /**
     * Uses the default KILOMETERS_TO_BIG factor and joins value and label with no space.
     */
    @JvmStatic
    fun getSpeed(meters: Double) = joinSplit(getSpeedSplit(meters), "")
    /**
     * Same as getSpeed but scales by METERS_TO_BIG * 3600 and puts a space before the label.
     */
    @JvmStatic
    fun getSpeedFromMeters(meters: Double) = joinSplit(getSpeedSplit(meters, METERS_TO_BIG * 3600), " ")
    @JvmStatic
    @JvmOverloads fun getSpeedSplit(meters: Double, multiplier: Double = KILOMETERS_TO_BIG) = arrayOf(
        format(meters * multiplier, RoundType.One),
        SPEED_LABEL
    )

    /**
     * Integer division by one million, truncating: 1,999,999 bytes gives 1.
     */
    fun bytesToMB(bytes: Long) = bytes / (1000*1000)

    fun formatPace(seconds: Long?): String {
        if(seconds != null) {
            getDuration(seconds, false, false)?.let { return it }
        }

        return "-"
    }
    fun getPaceRaw(speedMeters: Double): Long? {
        return speedMeters
            .takeIf { !it.isNaN() }
            ?.let { (it / KILOMETERS_TO_BIG).roundToLong() }
    }
}
