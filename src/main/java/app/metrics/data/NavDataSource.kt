/*
 * Adapts a loader over MetricSet into a DataSource tagged Nav, using only the metric set argument.
 */
package app.metrics.data

import com.evdetor.mobile.core.metrics.formatter.DataSource
import com.evdetor.mobile.core.metrics.formatter.DataSource.SourceInfo
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

class NavDataSource(
    private val loader: (MetricSet) -> FormattedData?
): DataSource() {

    override fun resolve(
        rideStats: RideStats?,
        metricSet: MetricSet?,
        liveSummaryStats: ActivityStats?,
    ): SourceInfo {
        // With a null metric set the loader is skipped and the result is non-primary with a null
        // source.
        return SourceInfo(
            source = metricSet?.let(loader),
            sourceType = Type.Nav,
            primary = metricSet != null,
        )
    }
}
