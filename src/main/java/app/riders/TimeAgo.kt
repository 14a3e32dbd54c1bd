/*
 * Formats the gap between two dates as a count of its largest whole unit.
 */
package app.riders

import java.util.Date

// Seconds per year, month, day, hour, minute and second
private val unitSeconds = listOf(31536000L, 2592000L, 86400L, 3600L, 60L, 1L)
private val unitNames = listOf("years", "months", "days", "hours", "minutes", "seconds")

fun Date.timeAgo(other: Date): String {
    val diffSec = (time - other.time) / 1000

    (unitSeconds.indices.firstOrNull { diffSec / unitSeconds[it] > 0 } ?: unitSeconds.lastIndex).let {
        // Uses the first unit whose whole count is positive, so a gap of 7200 seconds gives "2
        // hours ago". A gap of zero or less falls back to seconds.
        return "${diffSec / unitSeconds[it]} ${unitNames[it]} ago"
    }
}
