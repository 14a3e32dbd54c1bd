/*
 * Declares how a source turns optional ride, metric-set and activity stats into formatted data
 * tagged with a source type.
 */
package com.evdetor.mobile.core.metrics.formatter

import app.metrics.data.FormattedData
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

abstract class DataSource {
    enum class Type {
        Instant,
        Interval, Nav, None
    }

    /**
     * Only source may be null; sourceType and primary are always set.
     */
    data class SourceInfo(val source: FormattedData?, val sourceType: Type, val primary: Boolean)


    abstract fun resolve(algorithmData: RideStats?,
                        formattedData: MetricSet?,
                        stats: ActivityStats?): SourceInfo
}
