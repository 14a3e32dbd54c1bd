/*
 * Snapshots a MetricSet into a data-class value. Each private field backs one property under
 * another name: minValue returns timeRemaining, maxValue returns delta, median returns bearing and
 * average returns distanceRemaining. from fills each field from that same property, so the copy
 * reads back unchanged.
 */
package app.metrics.data

import ride.stats.MetricSet

data class ConcreteNavData(
    private val distanceRemaining: Double,
    private val delta: Double,
    private val bearing: Double,
    private val timeRemaining: Double,

    ): MetricSet {
    override val minValue: Double
        get() = timeRemaining

    override val maxValue: Double
        get() = delta

    override val median: Double
        get() = bearing

    override val average: Double
        get() = distanceRemaining

    companion object {
        fun from(
            other: MetricSet,
        ): ConcreteNavData {
            return ConcreteNavData(
                distanceRemaining = other.average,
                delta = other.maxValue,
                bearing = other.median,
                timeRemaining = other.minValue
            )
        }
    }
}
