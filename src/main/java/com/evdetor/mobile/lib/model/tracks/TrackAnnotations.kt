package com.evdetor.mobile.lib.model.tracks

import kotlin.math.pow
import kotlin.math.roundToInt

// Provide a consistent string representation of annotation distance
internal fun Double.toString(digits: Int): String {
    val i = this.toInt()
    if (digits > 0) {
        val mult = 10.0.pow(digits.toDouble())
        // For example, 2.96 with one digit rounds the fraction to 10, so the result is "3.0".
        var r = ((this - i) * mult).roundToInt()
        var whole = i
        // rounding the fraction up to a whole unit carries into the integer part
        if (r >= mult) {
            whole += 1
            r = 0
        }
        return "$whole.${r.toString().padStart(digits, '0')}"
    } else {
        // With zero digits the value is truncated, not rounded.
        return "$i"
    }
}
