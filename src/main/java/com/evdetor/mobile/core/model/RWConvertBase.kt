/*
 * Formats distances and durations for display, holding the unit choice in shared companion state.
 * Each paired array is indexed [metric, imperial] by METRIC_INDEX. setMetric copies the chosen
 * entries into the single-value fields that the formatting methods read, so those fields match the
 * flag only after it runs (localise also calls it). Distance helpers take meters, scale them by
 * the current factor, and pass the number to format, whose RoundType picks decimals or k/m
 * truncation.
 */
package com.evdetor.mobile.core.model

import com.evdetor.mobile.core.UnitConstants
import app.track.Formats

open class RWConvertBase {
    enum class RoundType {
        NoDecimals,
        One,
        IfTen,
        Truncating,
        TruncatingHundies,
    }

    companion object {
        /**
         * Distances whose magnitude exceeds this many meters switch from the small unit to the big
         * one in getDistanceRolloverRaw; exactly 500 stays small.
         */
        const val rolloverMeters = 500

        @JvmField
        var METRIC_INDEX = 0
        @JvmField
        var metric = false

        @JvmField
        var BIG_LABELS = arrayOf(" km", " mi")
        @JvmField
        var SMALL_LABELS = arrayOf(" m", " ft")
        private var SPEED_LABELS = arrayOf(" kph", " mph")
        private var SPEED_SPEECH_LABELS = arrayOf("kilometers per hour", "miles per hour")
        private var TEMP_LABELS = arrayOf("c", "f")

        @JvmField
        var BIG_LABEL = "km"
        @JvmField
        var SMALL_LABEL = "m"
        @JvmField
        var SPEED_LABEL = "kph"
        @JvmField
        var SPEED_LABEL_SPEECH = "kph"
        @JvmField
        var TEMP_LABEL = "c"

        @JvmField
        val METERS_TO_BIGS = doubleArrayOf(UnitConstants.KM_PER_METER, UnitConstants.MILES_PER_METER)
        @JvmField
        val METERS_TO_SMALLS = doubleArrayOf(1.0, UnitConstants.FEET_PER_METER)
        @JvmField
        val KILOMETERS_TO_BIGS = doubleArrayOf(1.0, UnitConstants.MILES_PER_KM)
        @JvmField
        val BIGS_TO_METERS = doubleArrayOf(UnitConstants.METERS_PER_KM, UnitConstants.METERS_PER_MILE)
        @JvmField
        val TEMP_CONVERSIONS = doubleArrayOf(1.0, UnitConstants.FAHRENHEIT_PER_CELSIUS_DEGREE)
        @JvmField
        val TEMP_DELTAS = doubleArrayOf(0.0, 32.0)

        @JvmField
        var METERS_TO_BIG = METERS_TO_BIGS[1]
        @JvmField
        var METERS_TO_SMALL = METERS_TO_SMALLS[1]
        @JvmField
        var KILOMETERS_TO_BIG = KILOMETERS_TO_BIGS[1]
        @JvmField
        var BIG_TO_METERS = BIGS_TO_METERS[1]
        @JvmField
        var TEMP_CONVERSION = TEMP_CONVERSIONS[1]
        @JvmField
        var TEMP_DELTA = TEMP_DELTAS[1]

        /**
         * Expects at least six strings, in metric/imperial pairs for big, small and speed labels.
         * A seventh string alone is ignored, and speech labels change only when there are eight.
         * Temperature labels are never replaced here. Ends by calling setMetric with the current
         * flag so the selected single labels pick up the new text.
         */
        fun localise(strings: Array<String>) {
            BIG_LABELS = arrayOf(strings[0], strings[1])
            SMALL_LABELS = arrayOf(strings[2], strings[3])
            SPEED_LABELS = arrayOf(strings[4], strings[5])
            if (strings.size >= 8) {
                SPEED_SPEECH_LABELS = arrayOf(strings[6], strings[7])
            }
            setMetric(metric)
        }

        // Toggles units for all static methods
        @JvmStatic
        fun setMetric(metric: Boolean) {
            RWConvertBase.metric = metric
            // Index 0 is metric and 1 imperial in every paired array below, so any new array must
            // keep that order.
            METRIC_INDEX = if (!metric) 1 else 0
            BIG_LABEL = BIG_LABELS[METRIC_INDEX]
            SMALL_LABEL = SMALL_LABELS[METRIC_INDEX]
            SPEED_LABEL = SPEED_LABELS[METRIC_INDEX]
            SPEED_LABEL_SPEECH = SPEED_SPEECH_LABELS[METRIC_INDEX]
            TEMP_LABEL = TEMP_LABELS[METRIC_INDEX]
            METERS_TO_BIG = METERS_TO_BIGS[METRIC_INDEX]
            METERS_TO_SMALL = METERS_TO_SMALLS[METRIC_INDEX]
            BIG_TO_METERS = BIGS_TO_METERS[METRIC_INDEX]
            KILOMETERS_TO_BIG = KILOMETERS_TO_BIGS[METRIC_INDEX]
            TEMP_CONVERSION = TEMP_CONVERSIONS[METRIC_INDEX]
            TEMP_DELTA = TEMP_DELTAS[METRIC_INDEX]
        }

        @JvmStatic
        @JvmOverloads
        fun getDistanceBig(value: Double, join: String = ""): String {
            return joinSplit(getDistanceBigSplit(value), join)
        }

        @JvmStatic
        @JvmOverloads
        fun getDistanceBigRaw(value: Double, round: RoundType = RoundType.NoDecimals): String {
            return format(
                value * METERS_TO_BIG,
                round
            )
        }

        @JvmStatic
        @JvmOverloads
        fun getDistanceBigSplit(value: Double, round: RoundType = RoundType.One, labels: Array<String> = BIG_LABELS): Array<String> {
            return arrayOf(getDistanceBigRaw(value, round), labels[METRIC_INDEX])
        }

        @JvmStatic
        @JvmOverloads
        fun getDistanceSmall(value: Double, join: String = ""): String {
            return joinSplit(getDistanceSmallSplit(value), join)
        }

        @JvmStatic
        @JvmOverloads
        fun getDistanceSmallRaw(value: Double, round: RoundType = RoundType.NoDecimals): String {
            return format(
                value * METERS_TO_SMALL,
                round
            )
        }

        @JvmStatic
        @JvmOverloads
        fun getDistanceSmallSplit(value: Double, round: RoundType = RoundType.NoDecimals, labels: Array<String> = SMALL_LABELS): Array<String> {
            return arrayOf(getDistanceSmallRaw(value, round), labels[METRIC_INDEX])
        }

        @JvmStatic
        protected fun joinSplit(bits: Array<String>, join: String): String {
            // Expects at least two entries, value then label; any extra entries are ignored.
            return bits[0] + join + bits[1]
        }

        @JvmStatic
        fun getDistanceRolloverRaw(distance: Double, roundSmall: RoundType, roundBig: RoundType): Pair<String, Boolean> {
            // Compares in meters before any conversion, so the switch point is the same in both
            // unit systems: 600 gives the big unit and true, while -300 gives the small unit and
            // false.
            return if (Math.abs(distance) > rolloverMeters) {
                return Pair(getDistanceBigRaw(distance, roundBig), true)
            } else {
                return Pair(getDistanceSmallRaw(distance, roundSmall), false)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun getLocalizedDistanceRolloverSplit(distance: Double, roundSmall: RoundType, roundBig: RoundType, bigLabels: Array<String> = BIG_LABELS, smallLabels: Array<String> = SMALL_LABELS): Array<String> {
            val (string, big) = getDistanceRolloverRaw(distance, roundSmall, roundBig)
            return arrayOf(string, if (!big) smallLabels[METRIC_INDEX] else bigLabels[METRIC_INDEX])
        }

        @JvmStatic
        @JvmOverloads
        fun getDuration(millisOrSeconds: Long, isMillis: Boolean, showFullDayHours: Boolean, showLargeTimeAsHours: Boolean = true): String {
            val duration = SplitDuration(millisOrSeconds, isMillis)
            // Under an hour with showLargeTimeAsHours set, only minutes and seconds show. Clearing
            // that flag forces an hour format even for short durations. The hour formats receive
            // total hours, not hours within a day.
            return if (duration.fullHours <= 0 && showLargeTimeAsHours) {
                Formats.formatMinutesSeconds(duration.minutes, duration.seconds)
            } else if (showFullDayHours) {
                Formats.formatHoursMinutes(duration.fullHours, duration.minutes)
            } else {
                Formats.formatHoursMinutesSeconds(duration.fullHours, duration.minutes, duration.seconds)
            }
        }

        // Scales to millions ("m") or thousands ("k") once the value passes the threshold times the multiplier
        private fun truncatingFormat(value: Double, multiplier: Double): String {
            val absVal = if (value < 0) -value else value
            // Negative values are scaled by their magnitude but keep their sign. With multiplier
            // 1, 2500 becomes 2.5 plus k. With multiplier 100 the thresholds are 1e5 and 1e8, so
            // 2500 stays 2500 with no suffix.
            val (scalar, notation) = if (absVal >= 1e6 * multiplier)                 1e6 to "m"
                else if (absVal >= 1e3 * multiplier)   1e3 to "k"
                else                        1.0 to ""
            return format(value / scalar, RoundType.IfTen) + notation
        }

        @JvmStatic
        fun format(value: Double, roundType: RoundType): String {
            return when (roundType) {
                RoundType.NoDecimals -> Formats.formatNoDecimal(value)
                RoundType.One -> Formats.formatOneDecimal(value)
                // Values strictly between -10 and 10 get one decimal, so 9.5 keeps a decimal while
                // 10.0 and -12.0 get none.
                RoundType.IfTen -> if (value < 10.0 && value > -10.0) Formats.formatOneDecimal(value) else Formats.formatNoDecimal(value)
                RoundType.Truncating -> truncatingFormat(value, 1.0)
                RoundType.TruncatingHundies -> truncatingFormat(value, 100.0)
            }
        }


        class SplitDuration(millisOrSeconds: Long, isMillis: Boolean) {
            /**
             * Integer division truncates toward zero, so negative input yields negative parts. For
             * 3725000 ms: fullSeconds 3725, fullMinutes 62, fullHours 1, minutes 2, seconds 5,
             * days 0 and hours 1.
             */
            val fullSeconds: Long = millisOrSeconds / (if (isMillis) 1000 else 1)
            val fullMinutes: Long = fullSeconds / 60
            val fullHours: Long = fullMinutes / 60
            val days: Long = fullHours / 24
            val hours: Long = fullHours - days * 24
            val minutes: Long = fullMinutes - fullHours * 60
            val seconds: Long = fullSeconds - fullMinutes * 60
        }
    }
}
