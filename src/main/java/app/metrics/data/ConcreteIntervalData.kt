/*
 * Copies any ActivityStats into a data-class value whose properties are the interface's own, so
 * equality and copy work on the captured numbers.
 */
package app.metrics.data

import ride.stats.ActivityStats

data class ConcreteIntervalData(
    override val distance: Double,
    override val duration: Long,
    override val vam: Double,
    override val elevationGain: Double,
    override val elevationLoss: Double,
    override val movingTime: Long,
    override val averageHR: Double,
    override val averageWatts: Double,
    override val averageCadence: Double,
): ActivityStats {
    companion object {
        /**
         * Reads each of the nine properties from other once at call time, so later changes in
         * other do not show up in the result.
         */
        fun from(
            other: ActivityStats
        ): ConcreteIntervalData {
            return ConcreteIntervalData(
                distance = other.distance,
                duration = other.duration,
                vam = other.vam,
                elevationGain = other.elevationGain,
                elevationLoss = other.elevationLoss,
                movingTime = other.movingTime,
                averageHR = other.averageHR,
                averageWatts = other.averageWatts,
                averageCadence = other.averageCadence
            )
        }
    }
}
