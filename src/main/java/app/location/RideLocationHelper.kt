/*
 * Replays a stored troute's track as a simulated location source. Construction loads the track
 * synchronously. start launches a loop that each second advances a distance along the track's time
 * interpolator and publishes a fake Location to a StateFlow. setSpeed, setPaused and
 * setDistanceFraction steer that loop. start and stop also set or clear the companion's current
 * instance, which getInstance returns.
 */
package app.location

import android.location.Location
import android.os.Handler
import android.os.SystemClock
import app.database.TrouteDao
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.service.location.LocationHelper
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RideLocationHelper(trouteId: TrouteLocalId, private val scope: CoroutineScope) :
    LocationHelper.LocationSource {
    constructor(trouteId: TrouteLocalId, handler: Handler) : this(trouteId, CoroutineScope(handler.asCoroutineDispatcher()))

    private val locations = MutableStateFlow<Location?>(null)
    private var speed = 0.25
    private var paused = false
    private var distance = 0.0
    /**
     * Runs doWork on the constructing thread. This is null when the troute or its track is
     * missing, and each tick then emits a default TrackPoint.
     */
    private val track = TrouteDao.findById(trouteId)?.let { troute ->
        val l = TrouteLoad(troute)
        l.doWork()
        l.response?.troute?.full?.track
    }
    /**
     * This is the upper bound for distance, and 0.0 without a track.
     */
    private val trackLength = track?.interpolators?.timeInterpolator?.size ?: 0.0
    private var job: Job? = null

    /**
     * Moves speed units per tick and clamps at the end. For example, distance 9.9, speed 0.25 and
     * length 10 give 10.0. While paused, the position stays put.
     */
    private fun getTravelled(): Double {
        if (paused) {
            return distance
        }
        return min(trackLength, distance + speed)
    }

    // Emits a simulated location along the track once per tick.
    private suspend fun run() {
        var previous: LatLng? = null
        while (coroutineContext.isActive) {
            val travelled = getTravelled()
            val point = track?.interpolators?.timeInterpolator?.interpolatedAt(travelled) ?: TrackPoint()
            locations.value = Location("fake").also {
                it.accuracy = 8f
                it.time = point.time * TICK_MILLIS
                it.latitude = point.pos?.latitude ?: 0.0
                it.longitude = point.pos?.longitude ?: 0.0
                it.altitude = point.ele
                it.speed = speed.toFloat()
                // The heading runs from the previous tick's position, so the first tick after
                // start reports 0.
                it.bearing = previous?.headingTo(point.pos!!)?.toFloat() ?: 0f
                it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            previous = point.pos
            // This is stored only after emitting, so getFraction reflects the last published
            // point.
            distance = travelled
            delay(TICK_MILLIS)
        }
    }

    fun setSpeed(mph: Double) {
        // Maps mph to track units per tick. For example, 0 mph gives 0.25, and 4 mph gives (1 +
        // 60) / 4 = 15.25. It then restarts the loop, so the new speed shows on an immediate tick.
        this.speed = (1 + (mph * 15)) / 4
        start()
    }

    override fun start() {
        // Cancels any running loop first so that only one loop ever writes distance and locations.
        job?.cancel()
        job = scope.launch { run() }
        current = this
    }

    override fun stop() {
        job?.cancel()
        current = null
    }

    override fun getLocations(): StateFlow<Location?> = locations.asStateFlow()
    fun getFraction(): Double = distance / trackLength
    fun isPaused(): Boolean = paused
    fun setPaused(paused: Boolean) {
        this.paused = paused
    }
    fun setDistanceFraction(frac: Double) {
        // Applied on the ticking thread between two ticks, so a tick already running can't
        // overwrite it. Unless paused, speed is subtracted because the next tick adds it back,
        // landing on the requested fraction.
        scope.launch { distance = trackLength * frac - if (paused) 0.0 else speed }
    }

    companion object {
        private var current: RideLocationHelper? = null
        /**
         * One tick is 1000 ms. It is both the loop delay and the multiplier for a point's time.
         */
        private val TICK_MILLIS = TimeUnit.SECONDS.toMillis(1)
        fun getInstance(): RideLocationHelper? = current
    }
}
