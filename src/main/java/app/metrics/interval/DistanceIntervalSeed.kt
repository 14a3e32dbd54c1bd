/*
 * Splits the main calculator's distance into buckets of width step and reports, on each update,
 * whether a new bucket was entered; a suppressed update still records the advance but does not
 * trigger.
 */
package app.metrics.interval

import com.evdetor.mobile.core.metrics.IntervalCalculator
import kotlin.math.floor

class DistanceIntervalSeed(key: String, private val step: Double) : IntervalSeed(key) {
    private var lastBucket = 0
    private var triggered = false
    private var advanced = false

    override fun update(calc: IntervalCalculator, main: IntervalCalculator, suppressed: Boolean) {
        // For example, step 1000 and distance 2500 give bucket 2, so moving from bucket 1 sets
        // advanced.
        val currentBucket = floor(main.distance / step).toInt()
        advanced = currentBucket > lastBucket
        triggered = advanced && !suppressed
        lastBucket = currentBucket
    }

    override val isTriggered: Boolean
        get() = triggered

    override val isAdvanced: Boolean
        get() = advanced

    override fun equals(other: Any?): Boolean {
        return super.equals(other) && (other as? DistanceIntervalSeed)?.step?.compareTo(step) == 0
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + step.hashCode()
        result = 31 * result + key.hashCode()
        return result
    }
}
