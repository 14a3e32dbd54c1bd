package ride.stats

/**
 * getDuration and getVam are declared here; the other members override StatsBase.
 */
interface ActivityStats: StatsBase {
    override fun getAverageCadence(): Double
    override fun getAverageHR(): Double
    override fun getAverageWatts(): Double
    override fun getDistance(): Double
    fun getDuration(): Long
    override fun getElevationGain(): Double
    override fun getElevationLoss(): Double
    override fun getMovingTime(): Long

    fun getVam(): Double
}
