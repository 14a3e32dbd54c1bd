package app.metrics.data

import com.evdetor.mobile.core.metrics.formatter.DataSource
import com.evdetor.mobile.core.metrics.formatter.DataSource.SourceInfo
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

/**
 * Resolves the sources in order and returns the first result that is primary and has data.
 */
class CompositeDataSource(
    private val sources: List<DataSource>,
): DataSource() {
    /**
     * Guarantees that last() in resolve always has an element.
     */
    init {
        require(sources.isNotEmpty()) { "sources must have at least one item" }
    }

    override fun resolve(
        rideStats: RideStats?,
        metricSet: MetricSet?,
        liveSummaryStats: ActivityStats?
    ): SourceInfo {
        val infoList = sources.map { source ->
            val info = source.resolve(rideStats, metricSet, liveSummaryStats)
            if (info.primary && info.source != null) {
                // This return leaves resolve from inside map, so later sources are never resolved
                // after the first primary hit.
                return info
            }
            info
        }

        return infoList.last() // Always return one, use the final if nothing matches
    }
}
