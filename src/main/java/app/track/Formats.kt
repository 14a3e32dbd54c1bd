/*
 * Formats durations and numbers through a companion object named Formatter. The duration helpers
 * print the first field unpadded and later fields as two digits, so 5 minutes and 7 seconds gives
 * 5:07. The decimal helpers group thousands and truncate rather than round, so 1234.99 gives 1,234
 * and 1,234.9.
 */
package app.track

import java.math.RoundingMode
import java.text.DecimalFormat

abstract class Formats {
    companion object Formatter {
        fun formatMinutesSeconds(minutes: Long, seconds: Long): String {
            return String.format("%d:%02d", minutes, seconds)
        }

        fun formatHoursMinutesSeconds(hours: Long, minutes: Long, seconds: Long): String {
            return String.format("%d:%02d:%02d", hours, minutes, seconds)
        }

        fun formatHoursMinutes(hours: Long, minutes: Long): String {
            return String.format("%d:%02d", hours, minutes)
        }

        /**
         * Pads the minutes too, so 5 and 7 give 05:07.
         */
        fun formatPaddedMinutesSeconds(minutes: Long, seconds: Long): String {
            return String.format("%02d:%02d", minutes, seconds)
        }

        fun formatNoDecimal(arg: Any): String {
            return noDecFormatter.format(arg)
        }

        fun formatOneDecimal(arg: Any): String {
            return oneDecFormatter.format(arg)
        }

        val noDecFormatter = DecimalFormat("###,##0").apply { roundingMode = RoundingMode.DOWN }
        val oneDecFormatter = DecimalFormat("###,##0.0").apply { roundingMode = RoundingMode.DOWN }
    }
}
