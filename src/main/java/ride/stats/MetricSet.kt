package ride.stats

/**
 * Summary values over one series: minimum, maximum, median and average.
 */
interface MetricSet: StatsBase {
    fun getMinValue(): Double
    fun getMaxValue(): Double
    fun getMedian(): Double
    fun getAverage(): Double
}
