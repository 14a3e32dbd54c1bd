package ride.stats

/**
 * The common type of RideStats, ActivityStats and MetricSet, which the stat formatters take and tell apart.
 */
interface StatsBase
