package app.metrics.data

import com.evdetor.mobile.core.metrics.formatter.DataSource
import com.evdetor.mobile.core.metrics.formatter.DataSource.SourceInfo
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

class InstantDataSource(
    private val loader: (RideStats) -> FormattedData?
): DataSource() {
    override fun resolve(
        rideStats: RideStats?,
        metricSet: MetricSet?,
        liveSummaryStats: ActivityStats?
    ): SourceInfo {
        // Counts as primary only while live summary stats exist, even when ride stats supply data.
        return SourceInfo(
            source = rideStats?.let(loader),
            sourceType = Type.Instant,
            primary = liveSummaryStats != null,
        )
    }
}
