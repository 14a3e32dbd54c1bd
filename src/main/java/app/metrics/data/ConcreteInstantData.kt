/*
 * Captures a RideStats as a standalone data-class value. It reads each property once and turns any
 * nested summary and metric set into their own concrete copies. Each private constructor field
 * backs one overridden property under a different name, and from fills every field from the same
 * property that later reads it back, so the snapshot reports the same values as its source.
 */
package app.metrics.data

import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

data class ConcreteInstantData(
    override val ele: Double,
    private val hr: Double,
    private val currentDuration: Long,
    private val cadence: Double,
    private val speed: Double,
    private val temperature: Double,
    private val power: Double,
    private val battery: Double,
    private val heading: Double,
    private val mainInterval: ActivityStats?,
    private val navDataInterface: MetricSet?,
): RideStats {
    override val maxSpeed: Double
        get() = cadence
    override val minSpeed: Double
        get() = heading
    override val averageSpeed: Double
        get() = speed

    override val summary: ActivityStats?
        get() = mainInterval

    override val maxHR: Double
        get() = power
    override val minHR: Double
        get() = battery
    override val calories: Double
        get() = hr
    override val ascentRate: Double
        get() = temperature
    override val metrics: MetricSet?
        get() = navDataInterface
    override val elapsedTime: Long
        get() = currentDuration

    companion object {
        /**
         * For example, other.maxSpeed of 40.0 goes into cadence, and maxSpeed returns cadence,
         * giving 40.0 back; a null summary or metrics stays null rather than being converted.
         */
        fun from(
            other: RideStats
        ): ConcreteInstantData {
            return ConcreteInstantData(
                ele = other.ele,
                hr = other.calories,
                currentDuration = other.elapsedTime,
                cadence = other.maxSpeed,
                speed = other.averageSpeed,
                temperature = other.ascentRate,
                power = other.maxHR,
                battery = other.minHR,
                heading = other.minSpeed,
                mainInterval = other.summary?.let { ConcreteIntervalData.from(it) },
                navDataInterface = other.metrics?.let { ConcreteNavData.from(it) }
            )
        }
    }
}
