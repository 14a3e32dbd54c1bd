/*
 * Sends the current ride to the server in periodic live-stream requests and tracks how well those
 * uploads are going. requestUpdate throttles by loggingIntervalSeconds, which is read from
 * preferences and re-read on every change. It builds a LiveStreamRequest from the latest values
 * gathered by PhoneListener (signal, service state) and MyDataSync (stats and nav results), and
 * sends it through dataSync. A success resets status to GOOD with the current time, while a
 * failure or missing network steps it down. Each real change of status enqueues a LiveLogJob, and
 * stop enqueues one with null.
 */
package com.evdetor.mobile.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import androidx.annotation.ColorRes
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.AsyncJobExecutor
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.jobs.NavJob
import com.evdetor.mobile.lib.jobs.RideStatsCalculator
import com.evdetor.mobile.lib.jobs.net.troutes.LiveStreamRequest
import com.evdetor.mobile.lib.model.OtherRider
import com.evdetor.mobile.lib.model.RideInfo
import app.database.TrouteDao
import java.lang.ref.WeakReference
import java.util.Date
import app.jobs2.LiveLogJob
import app.jobs2.NoopJob
import app.main.RWAppHelper
import app.ui.NetworkMonitor
import nl.snp.mobile.R
import telephony.PhoneStateControl
import app.resources2.AppUtils

class LiveLogger(val info: RideInfo, private val loggerThread: LocationLoggerThread) : SharedPreferences.OnSharedPreferenceChangeListener, PhoneStateControl {

    /**
     * Starting at -1 makes the first non-forced requestUpdate always due.
     */
    private var lastRequestTime = -1L
    var otherRidersList: List<OtherRider> = emptyList()
        private set

    private var loggingIntervalSeconds = 5 * 60

    private val phoneListener = PhoneListener()
    private val dataSync = MyDataSync()

    private var remoteTripKey: String? = null
    private var avgSpeed: Float? = null
    private var signalStrength: SignalStrength? = null
    private var serviceState: ServiceState? = null
    private var navDistance: Double? = null
    private var navElevation: Double? = null
    private var navSpeed: Double? = null

    /**
     * Status is a data class, so assigning an equal value, such as BAD copied to BAD, enqueues no
     * job.
     */
    private var status = Status(State.GOOD, null)
        set(value) {
            if (field != value) {
                field = value
                enqueueStatusJob()
            }
        }

    val state: State
        get() = status.state

    val lastSuccess: Date?
        get() = status.lastSuccess

    init {
        instance = WeakReference(this)
        // Publishes the starting GOOD status with no success time.
        enqueueStatusJob()

        val prefs = AppUtils.getSharedPrefs(RWApp.getApp())
        prefs.registerOnSharedPreferenceChangeListener(this)
        readLoggingInterval(prefs)

        // false means start listening for signal strength and service state.
        listenPhoneState(false)
    }

    private fun readLoggingInterval(prefs: SharedPreferences) {
        val app = RWApp.getApp()
        val intervalStr = prefs.getString(app.getString(R.string.pref_live_logging_interval_key), app.getString(R.string.pref_live_logging_interval_default))!!
        loggingIntervalSeconds = Integer.parseInt(intervalStr)
        // For example, "5" becomes 300 seconds, while "30" and "60" stay as seconds.
        if (loggingIntervalSeconds < 30) loggingIntervalSeconds *= 60 // values below 30 are taken as minutes
    }

    private fun degradeStatus() {
        // Steps down one level per call: GOOD to POOR to BAD, then BAD stays. copy keeps the last
        // success time.
        status = when (state) {
            State.GOOD -> status.copy(state = State.POOR)
            State.POOR -> status.copy(state = State.BAD)
            State.BAD -> status.copy(state = State.BAD)
        }
    }

    private fun markSuccess() {
        status = Status(State.GOOD, Date())
    }

    private fun enqueueStatusJob() {
        LiveLogJob(status).setTag("com.evdetor.LiveLogger").enqueue()
    }

    // true stops listening and cancels pending live requests, false starts listening
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun listenPhoneState(listen: Boolean) {
        if (listen) {
            // Drops queued live requests carrying the tag that requestUpdate sets, then
            // LISTEN_NONE detaches the listener.
            AsyncJobExecutor.getInstance().cancelJobs("com.evdetor.mobile.lib.metrics.NAV_AND_STATS", LiveStreamRequest::class.java)
            val tm = RWApp.getApp().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE)
        } else {
            val tm = RWApp.getApp().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or PhoneStateListener.LISTEN_SERVICE_STATE)
        }
    }

    fun stop() {
        instance = null
        LiveLogJob(null).setTag("com.evdetor.LiveLogger").enqueue()
    }

    /**
     * Re-reads the interval on any key change, not only the interval key.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        readLoggingInterval(sharedPreferences)
    }

    fun requestUpdate(force: Boolean = false) {
        // With a 300-second interval, a call 200 s after the last sent request does nothing unless
        // force is set. When offline, lastRequestTime is not advanced, so each later call degrades
        // the status again.
        if (force || (System.currentTimeMillis() - lastRequestTime) > loggingIntervalSeconds * 1000) {
            if (!NetworkMonitor.getInstance().internet.hasNetworks || RWAppHelper.isOffline) {
                degradeStatus()
            } else {
                lastRequestTime = System.currentTimeMillis()
                val req = LiveStreamRequest(info, remoteTripKey, loggingIntervalSeconds, avgSpeed, signalStrength, serviceState, navDistance, navElevation, navSpeed)
                    .setTag("com.evdetor.mobile.lib.metrics.NAV_AND_STATS")
                    .setResultTarget(dataSync)
                // The reply comes back to the matching onRequestOk or onRequestError overload in
                // MyDataSync.
                dataSync.doRequest(req)
            }
        }
    }

    fun requestUpdateIfDue() {
        // Same as requestUpdate with force false.
        requestUpdate()
    }

    private inner class MyDataSync : AsyncRequestHandler() {
        fun onRequestOk(r: LiveStreamRequest) {
            markSuccess()
            // The remote key and ids are kept only when the reply belongs to the trip this logger
            // still holds, but success is marked in every case.
            if (info.tripId == r.getTripId()) {
                remoteTripKey = r.getLastPointRead()
                info.remoteTripId = r.getRemoteTripId()
                info.remoteTripPrivacyCode = r.result2?.trip?.privacyCode
            }

            val reply = r.result2
            // Flags in the server reply can end the recording or split the ride, which reloads the
            // trip.
            if (reply?.stopRecording == true) {
                loggerThread.sendStopNow()
            }
            if (reply?.breakRide == true) {
                TrouteDao.updateDefaultGear(info.tripId)
                loggerThread.loadTrip()
            }
            otherRidersList = r.getOtherRiders()
        }

        fun onRequestOk(r: RideStatsCalculator) {
            avgSpeed = r.grade
        }

        fun onRequestOk(r: NavJob) {
            // Stored values go out with the next LiveStreamRequest.
            navDistance = r.navData?.accuracy
            navElevation = r.navData?.nearest?.remaining
            navSpeed = r.navData?.crossTrackDistance
        }

        fun onRequestOk(r: NoopJob) {
            // Null here means the next request carries no distance or elevation.
            navDistance = null
            navElevation = null
        }

        fun onRequestError(r: LiveStreamRequest) {
            degradeStatus()
        }
    }

    /**
     * The latest values are only stored here and are read when requestUpdate builds a request.
     */
    private inner class PhoneListener : PhoneStateListener() {
        override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
            this@LiveLogger.signalStrength = signalStrength
        }

        override fun onServiceStateChanged(serviceState: ServiceState) {
            this@LiveLogger.serviceState = serviceState
        }
    }

    companion object {
        /**
         * Held weakly, so getInstance returns null after stop or once the logger is
         * garbage-collected.
         */
        private var instance: WeakReference<LiveLogger>? = null

        fun getInstance(): LiveLogger? {
            return instance?.get()
        }
    }

    enum class State(@ColorRes val colorRes: Int) {
        GOOD(R.color.livelog_update),
        POOR(R.color.livelog_update_poor),
        BAD(R.color.livelog_update_verypoor)
    }

    /**
     * Equality of state and lastSuccess decides whether the status setter enqueues a job.
     */
    data class Status(val state: State, val lastSuccess: Date?)
}
