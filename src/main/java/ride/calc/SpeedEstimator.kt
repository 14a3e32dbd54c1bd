package ride.calc

/**
 * Gives a speed for a reading when the points carry none of their own.
 */
interface SpeedEstimator {
    fun estimate(time: Long, speed: Double): Double
}
