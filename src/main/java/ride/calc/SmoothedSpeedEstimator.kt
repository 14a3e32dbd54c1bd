package ride.calc

/**
 * Exponentially smoothed speed: each new reading (a new time) weighs [alpha], the previous estimate
 * the rest. A reading older than [staleAfterMs] means the rider has stopped, so the estimate is 0.
 */
class SmoothedSpeedEstimator(private val alpha: Double, private val staleAfterMs: Long) : SpeedEstimator {
    private var smoothed = 0.0
    private var lastTime: Long? = null

    override fun estimate(time: Long, speed: Double): Double {
        if (time != lastTime) {
            smoothed = if (lastTime == null) speed else alpha * speed + (1 - alpha) * smoothed
            lastTime = time
        }
        return if (System.currentTimeMillis() - time > staleAfterMs) 0.0 else smoothed
    }
}
