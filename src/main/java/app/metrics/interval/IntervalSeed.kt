/*
 * Base for interval seeds that are updated from two calculators and report trigger and advance
 * flags.
 */
package app.metrics.interval

import com.evdetor.mobile.core.metrics.IntervalCalculator

abstract class IntervalSeed(val key: String) {
    abstract fun update(calc: IntervalCalculator, main: IntervalCalculator, suppressed: Boolean)
    abstract val isTriggered: Boolean
    abstract val isAdvanced: Boolean

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Seeds are equal only when they share a runtime class and key; subclasses add their own
        // parameters.
        if (javaClass != other?.javaClass) return false

        other as IntervalSeed
        return key == other.key
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }
}
