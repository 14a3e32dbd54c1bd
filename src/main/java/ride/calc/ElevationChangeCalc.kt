package ride.calc

/**
 * Elevation change per point, for the gain and loss totals. A barometer's elevation is smooth, so
 * its change is taken as is. GPS elevation is noisy: it is low-pass filtered (time constant
 * GPS_TIME_CONSTANT seconds), and its change while the rider covers no distance is dropped.
 * The first call (secs 0) only seeds the elevation.
 */
class ElevationChangeCalc(private val hasPressureSensor: Boolean) {
    private var lastElevation: Double? = null
    private var smoothed = 0.0

    fun calculate(elevation: Double, distanceDelta: Double, secs: Int): Double {
        val last = lastElevation
        if (last == null || secs <= 0) {
            lastElevation = elevation
            smoothed = elevation
            return 0.0
        }
        if (hasPressureSensor) {
            lastElevation = elevation
            return elevation - last
        }
        smoothed += (elevation - smoothed) * secs / (secs + GPS_TIME_CONSTANT)
        lastElevation = smoothed
        return if (distanceDelta > 0) smoothed - last else 0.0
    }

    companion object {
        private const val GPS_TIME_CONSTANT = 10.0
    }
}
