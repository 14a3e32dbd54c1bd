/*
 * Shifts a Date by a fractional number of seconds. For example, 1.5 adds 1500 ms, and any fraction
 * of a millisecond is truncated.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import java.util.Date

private fun Date.plusSecondsImpl(seconds: Double): Date {
    return Date(time + (seconds * 1000).toLong())
}

fun Date.plusSeconds(seconds: Double): Date {
    return plusSecondsImpl(seconds)
}
