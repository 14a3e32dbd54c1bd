/*
 * Ride-level speed, heart rate, elevation and calorie figures, plus an optional activity summary
 * and metric set.
 */
package ride.stats

interface RideStats: StatsBase {
    val maxSpeed: Double
    val minSpeed: Double
    val averageSpeed: Double
    val summary: ActivityStats?
    val maxHR: Double
    val ele: Double
    val minHR: Double
    val calories: Double
    val ascentRate: Double

    val metrics: MetricSet?

    val elapsedTime: Long
}
