package ride.stats

/**
 * Summary values over one series: minimum, maximum, median and average.
 */
interface MetricSet: StatsBase {
    override fun getMinValue(): Double
    override fun getMaxValue(): Double
    override fun getMedian(): Double
    override fun getAverage(): Double
}
