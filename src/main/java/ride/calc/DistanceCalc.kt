package ride.calc

import com.evdetor.mobile.core.model.LatLng

/**
 * Accumulates ride distance in meters. A step is measured by wheel revolutions when a count is
 * given, the previous one is known and the circumference (mm) is positive; otherwise by the GPS
 * distance between positions. The first point only seeds the counts.
 */
class DistanceCalc(var wheelCircumference: Double) {
    var distance = 0.0
        private set
    /** Length of the last step. */
    var delta = 0.0
        private set
    /** Like distance, but GPS steps shorter than MIN_GPS_STEP (fix jitter while standing) are left out. */
    var movingDistance = 0.0
        private set
    private var lastRevs: Long? = null
    private var lastLatLng: LatLng? = null

    fun addPoint(wheelRevs: Long?, latLng: LatLng?) {
        val prevRevs = lastRevs
        val prevLatLng = lastLatLng
        // A count that goes backwards (sensor reset) falls back to GPS for this step.
        val revsDelta = if (wheelRevs != null && prevRevs != null && wheelCircumference > 0 && wheelRevs >= prevRevs)
            (wheelRevs - prevRevs) * wheelCircumference / 1000.0 else null
        val gpsDelta = if (latLng != null && prevLatLng != null) prevLatLng.distanceTo(latLng) else 0.0

        delta = revsDelta ?: gpsDelta
        distance += delta
        if (revsDelta != null || gpsDelta >= MIN_GPS_STEP) {
            movingDistance += delta
        }

        lastRevs = wheelRevs
        if (latLng != null) lastLatLng = latLng
    }

    companion object {
        private const val MIN_GPS_STEP = 1.0
    }
}
