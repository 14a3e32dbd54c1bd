package ride.calc

/**
 * Low-pass filter over elevation (time constant TIME_CONSTANT_MS); filter returns how much the
 * filtered elevation changed over dt ms. The first call only seeds the filter and returns 0.
 */
class ElevationFilter {
    private var filtered: Double? = null

    fun filter(elevation: Double, dt: Long): Double {
        val last = filtered
        if (last == null) {
            filtered = elevation
            return 0.0
        }
        if (dt <= 0) return 0.0
        val next = last + (elevation - last) * dt / (dt + TIME_CONSTANT_MS)
        filtered = next
        return next - last
    }

    companion object {
        private const val TIME_CONSTANT_MS = 10000.0
    }
}
