/*
 * Adapts a loader over ActivityStats into a DataSource tagged Interval, ignoring ride stats and
 * the metric set.
 */
package app.metrics.data

import com.evdetor.mobile.core.metrics.formatter.DataSource
import com.evdetor.mobile.core.metrics.formatter.DataSource.SourceInfo
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

class IntervalDataSource(
    private val loader: (ActivityStats) -> FormattedData?
): DataSource() {
    override fun resolve(
        rideStats: RideStats?,
        metricSet: MetricSet?,
        liveSummaryStats: ActivityStats?
    ): SourceInfo {
        // Primary follows whether liveSummaryStats is non-null, not the loader result, so a null
        // loader output is still primary with no source.
        return SourceInfo(
            source = liveSummaryStats?.let(loader),
            sourceType = Type.Interval,
            primary = liveSummaryStats != null,
        )
    }
}
