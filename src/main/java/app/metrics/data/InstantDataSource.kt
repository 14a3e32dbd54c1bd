/*
 * Adapts a loader over RideStats into a DataSource whose result is tagged Instant.
 */
package app.metrics.data

import com.evdetor.mobile.core.metrics.formatter.DataSource
import com.evdetor.mobile.core.metrics.formatter.DataSource.SourceInfo
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

class InstantDataSource(
    private val loader: (RideStats) -> FormattedData?
): DataSource() {
    /**
     * The loader runs only for non-null ride stats, but primary stays true even when it returns
     * null, and CompositeDataSource then skips this result because its source is null.
     */
    override fun resolve(
        rideStats: RideStats?,
        metricSet: MetricSet?,
        liveSummaryStats: ActivityStats?
    ): SourceInfo {
        // Loads only from ride stats and is primary exactly when they are present.
        return SourceInfo(
            source = rideStats?.let(loader),
            sourceType = Type.Instant,
            primary = rideStats != null,
        )
    }
}
