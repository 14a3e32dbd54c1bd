package storage

import android.content.Context
import android.location.Location
import app.database.EventDao
import com.evdetor.mobile.core.UnitConstants
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId

/**
 * Tells from the speed of the fixes when a ride stands still and when it moves on. A pause begins
 * once the fixes stay under the moving threshold for PAUSE_DELAY ms and ends with the first fix at
 * or above it. A begun pause leaves logPending set until logAutoPause writes it to the trip's
 * events.
 */
class AutoPauseDetector(private val context: Context) {
    @JvmField
    var paused = false

    @JvmField
    var logPending = false

    private var slowSince: Long? = null
    private var pausedAt: Long = 0

    /**
     * True when this fix changes the pause state; paused then tells the new state.
     */
    fun detectPause(location: Location): Boolean {
        val moving = location.speed >= UnitConstants.MOVING_SPEED_THRESHOLD
        if (paused) {
            if (moving) {
                paused = false
                slowSince = null
                return true
            }
            return false
        }
        if (moving) {
            slowSince = null
            return false
        }
        val since = slowSince ?: location.time.also { slowSince = it }
        if (location.time - since >= PAUSE_DELAY) {
            startWith(location)
            return true
        }
        return false
    }

    /**
     * Begins a pause that the state machine entered by itself, at the given fix if there is one.
     */
    fun startWith(location: Location?) {
        paused = true
        logPending = true
        pausedAt = location?.time ?: System.currentTimeMillis()
    }

    fun logAutoPause(tripId: TrouteLocalId) {
        EventDao.insertEvent("auto_pause", mapOf("start" to pausedAt.toString()), tripId)
        logPending = false
    }

    fun reset() {
        paused = false
        logPending = false
        slowSince = null
    }

    companion object {
        /** The same 30 s the logger marks as auto-paused when a pause ends. */
        const val PAUSE_DELAY = 30000L
    }
}
