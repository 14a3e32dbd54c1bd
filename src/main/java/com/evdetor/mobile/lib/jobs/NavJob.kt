/*
 * Feeds a position fix to a NavigationManager, paired with the previous job's point, and exposes
 * the resulting NavData through the MetricSet getters. Each job links to its predecessor through
 * lastRequest. Equality and hashing use only the engine.
 */
package com.evdetor.mobile.lib.jobs

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.nav.NavData
import com.evdetor.mobile.lib.nav.NavigationManager

import ride.stats.MetricSet

data class NavJob(
    val navigationEngine: NavigationManager,
    private val lastRequest: NavJob?,
    private val thisPoint: LatLng,
    private val thisTime: Long,
    private var accuracy: Double,
    private var lastDistance: Double,
    val isPaused: Boolean,
) : RWAsyncJob(), MetricSet {
    var navData: NavData? = null
    private var skipLastPoint = false

    private fun getLastPoint(): LatLng? = lastRequest?.thisPoint

    /**
     * A stored result ends the run early. A job with no predecessor, or one made by withPaused,
     * does nothing.
     */
    override fun doWork() {
        if (navData != null) return

        val lastPoint = getLastPoint() ?: return
        val point = if (skipLastPoint) null else lastPoint
        point ?: return

        // tryLock skips a busy engine, which sets an error. In that case, and when the engine
        // throws, navData stays null.
        if (navigationEngine.lock.tryLock()) {
            try {
                navData = navigationEngine.updatePosition(thisPoint, point, accuracy, lastDistance, thisTime)
            }
            catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(Exception("Navigation Engine Failed", e))
            }
            finally {
                navigationEngine.lock.unlock()
            }
        }
        else {
            this.error = "Navigation Locked"
        }
    }

    /**
     * skipLastPoint is not a constructor property, so the copy starts with false and must be set
     * here.
     */
    fun withPaused(paused: Boolean): NavJob = this.copy(isPaused = paused).also {
        it.skipLastPoint = true
    }

    override fun equals(other: Any?): Boolean = (other as? NavJob)?.navigationEngine == navigationEngine

    override fun hashCode(): Int = navigationEngine.hashCode()

    override val maxValue: Double
        get() = navData?.heading ?: 0.0

    override val minValue: Double
        get() = navData?.nearest?.remaining ?: 0.0

    override val average: Double
        get() = navData?.trackDistance ?: -1.0

    override val median: Double
        get() = navData?.distanceToNext ?: 0.0
}
