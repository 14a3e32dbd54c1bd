package ride.stats

/**
 * Ride-level statistics; the summary and the metric set come from the ride as a whole.
 */
interface RideStats: StatsBase {
    fun getMaxSpeed(): Double
    fun getMinSpeed(): Double
    fun getAverageSpeed(): Double
    fun getSummary(): ActivityStats
    fun getMaxHR(): Double
    fun getEle(): Double
    fun getMinHR(): Double
    fun getCalories(): Double
    fun getAscentRate(): Double

    /**
     * Nullable: a ride may have no metric set, so callers must check before use.
     */
    fun getMetrics(): MetricSet?

    fun getElapsedTime(): Long
}
