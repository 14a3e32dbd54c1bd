package ride.stats

/**
 * Ride-level statistics; the summary and the metric set come from the ride as a whole.
 */
interface RideStats: StatsBase {
    override fun getMaxSpeed(): Double
    override fun getMinSpeed(): Double
    override fun getAverageSpeed(): Double
    override fun getSummary(): ActivityStats
    override fun getMaxHR(): Double
    override fun getEle(): Double
    override fun getMinHR(): Double
    override fun getCalories(): Double
    override fun getAscentRate(): Double

    /**
     * Nullable: a ride may have no metric set, so callers must check before use.
     */
    fun getMetrics(): MetricSet?

    fun getElapsedTime(): Long
}
