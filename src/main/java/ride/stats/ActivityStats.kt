package ride.stats

/**
 * Statistics over one activity or interval.
 */
interface ActivityStats: StatsBase {
    fun getAverageCadence(): Double
    fun getAverageHR(): Double
    fun getAverageWatts(): Double
    fun getDistance(): Double
    fun getDuration(): Long
    fun getElevationGain(): Double
    fun getElevationLoss(): Double
    fun getMovingTime(): Long

    fun getVam(): Double
}
