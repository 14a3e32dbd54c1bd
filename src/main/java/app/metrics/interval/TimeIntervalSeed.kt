/*
 * Triggers once each time another whole duration has elapsed since the first unsuppressed update,
 * and reports the same flag as its advance.
 */
package app.metrics.interval

import com.evdetor.mobile.core.metrics.IntervalCalculator

class TimeIntervalSeed(key: String, private val duration: Long) : IntervalSeed(key) {
    private var triggered = false
    private var lastMillis = -1L
    private var maxElapsedIntervals = 0L

    override fun update(calc: IntervalCalculator, main: IntervalCalculator, suppressed: Boolean) {
        triggered = false
        // Suppressed calls skip the clock, but intervals are counted from the start, so a boundary
        // crossed meanwhile triggers on the next unsuppressed call.
        if (suppressed) {
            return
        }

        val currentMillis = System.currentTimeMillis()
        val elapsed = currentMillis - lastMillis
        val elapsedIntervals = elapsed / duration
        // The first call only records the start; after that, with duration 1000, a call at 2500 ms
        // counts 2 intervals, triggers and stores 2, and a call at 2900 ms does not trigger.
        if (lastMillis == -1L) {
            lastMillis = currentMillis
        }
        else if (elapsedIntervals > maxElapsedIntervals) {
            triggered = true
            maxElapsedIntervals = elapsedIntervals
        }
    }

    override val isTriggered: Boolean
        get() = triggered

    override val isAdvanced: Boolean
        get() = triggered

    override fun equals(other: Any?): Boolean {
        return super.equals(other) && duration == (other as? TimeIntervalSeed)?.duration
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + key.hashCode()
        return result
    }
}
