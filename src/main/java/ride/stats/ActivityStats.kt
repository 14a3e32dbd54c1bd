/*
 * Adds cadence, heart rate, power, distance, time, elevation and VAM to StatsBase, all as
 * read-only values.
 */
package ride.stats

/**
 * Statistics over one activity or interval.
 */
interface ActivityStats: StatsBase {
    val averageCadence: Double
    val averageHR: Double
    val averageWatts: Double
    val distance: Double
    val duration: Long
    val elevationGain: Double
    val elevationLoss: Double
    val movingTime: Long

    val vam: Double
}
