/*
 * Adds minimum, maximum, median and average values to StatsBase.
 */
package ride.stats

interface MetricSet: StatsBase {
    val minValue: Double
    val maxValue: Double
    val median: Double
    val average: Double
}
