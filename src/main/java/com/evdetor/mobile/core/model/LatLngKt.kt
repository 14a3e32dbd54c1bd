@file:JvmName("LatLngKt")

package com.evdetor.mobile.core.model

import kotlin.math.PI
import kotlin.math.abs

/** Returns the min angle between two headings.  */
fun Double.minAngleTo(to: Double): Double {
    // Assumes both headings lie in [0, 360); e.g. 350 and 10 give 20, and the result stays within
    // 0..180.
    val difference = abs(this - to)
    val degrees = if (difference <= 180.0) {
        difference
    } else {
        360.0 - difference
    }
    return degrees
}

/**
 * @param a first angle to subtract from
 * @param b second angle being subtracted from a
 * @return signed difference angle (a - b)
 */
fun signedAngleTo(a: Double, b: Double): Double {
    // Wraps across 0/360: (10, 350) gives 20 and (350, 10) gives -20. An exact 180 gap always
    // returns +180, whichever argument is larger.
    val difference = abs(a - b)
    val degrees = if (difference < 180.0) {
        a - b
    } else if (difference == 180.0) {
        difference
    } else {
        if (a > b)  {
            difference - 360
        } else {
            360 - difference
        }
    }
    return degrees
}

fun Double.toRadians(): Double = this * (PI / 180.0)

fun Double.toDegrees(): Double = this * (180.0 / PI)
