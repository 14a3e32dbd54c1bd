/*
 * A seed with a fixed key, so all instances are equal; its update does nothing, and it never
 * triggers or advances.
 */
package app.metrics.interval

import com.evdetor.mobile.core.metrics.IntervalCalculator

class TotalIntervalSeed() : IntervalSeed("com.evdetor.mobile.lib.metrics.TotalIntervalSeed") {
    override fun update(calc: IntervalCalculator, main: IntervalCalculator, suppressed: Boolean) {
        // NOP
    }

    override val isTriggered: Boolean
        get() = false

    override val isAdvanced: Boolean
        get() = false
}
