/*
 * Keeps the device's latest position in a StateFlow, fed either by an injected LocationSource or
 * by fused provider updates that start only after a location settings check, and raises a separate
 * flag when GPS cannot be used. The constructor makes the new helper the companion's active
 * instance and registers it as a lifecycle observer, so stop() runs on ON_DESTROY to unsubscribe
 * and clear that reference. The companion gives static access: lastKnownLocation reads the active
 * helper's flow first, then blocks briefly for the fused provider's last location before falling
 * back to a cached value. fetchCurrentLocation asks for a fresh fix only when permissions are
 * granted, and LocationReceiver pushes fixes delivered by intent into the active helper.
 */
package com.evdetor.mobile.service.location

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import app.main.RWAppHelper
import app.permission.LocationPermissionRequestAction
import app.resources2.AppUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import logging.Logger2
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import nl.snp.mobile.R

class LocationHelper(
    lifecycleOwner: LifecycleOwner,
    mockSource: LocationSource?
) : LifecycleObserver {
    /**
     * Coroutines launched here, including the mock collector and the delayed restart in logState,
     * are cancelled when the owner is destroyed.
     */
    private val lifecycleScope: LifecycleCoroutineScope = lifecycleOwner.lifecycleScope
    private val mockSource: LocationSource?
    private val locationFlow = MutableStateFlow<Location?>(null)
    /**
     * Starts false and is only set to true by startFusedProvider, when the settings check fails,
     * GPS is reported unusable, or the update request throws SecurityException.
     */
    private val gpsUnusableFlow = MutableStateFlow(false)
    private val fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(RWAppHelper.instance)
    /**
     * The fused client holds this callback for as long as updates are registered; it reaches the
     * helper only through a WeakReference, so the registration does not keep the helper alive.
     */
    private val locationCallback: WeakLocationCallback
    private var getGnssStatus: Any? = null
    /**
     * Wall-clock milliseconds when getGnssStatus was captured; logState subtracts it from the
     * current time to report the status's age.
     */
    private var getGnssStatusTime: Long = 0

    val gpsUnusableFlowState: StateFlow<Boolean>
        get() = gpsUnusableFlow.asStateFlow()
    /**
     * Null until the first fix arrives from either source.
     */
    val location: Location?
        get() = locationFlowState.value
    val locationFlowState: StateFlow<Location?>
        get() = locationFlow.asStateFlow()

    init {
        this.mockSource = mockSource
        Logger2.d("Location Helper started, requesting updates")
        // Overwrites any earlier helper, so activeHelper and LocationReceiver route to the most
        // recently constructed helper until stop() sets this back to null.
        instance = this
        lifecycleScope.launch(Dispatchers.Main) {
            // Lifecycle.addObserver must be called on the main thread, hence the Main dispatcher.
            lifecycleOwner.lifecycle.addObserver(this@LocationHelper)
        }
        startUpdates()
        locationCallback = WeakLocationCallback(this)
    }

    private fun startUpdates() {
        // With a mock source the fused provider is never subscribed.
        if (mockSource != null) {
            Logger2.d("maybeInjectMockData: using mock provider " + mockSource.javaClass.getSimpleName())
            mockSource.start()
            lifecycleScope.launch {
                mockSource.getLocations().collect { location ->
                    if (location != null) {
                        locationFlow.value = location
                    }
                }
            }
        } else {
            startFusedProvider()
        }
    }

    private fun startFusedProvider() {
        Logger2.d("startFusedProvider")
        // Asks for a high-accuracy fix about every 1000 ms.
        val mLocationRequest = LocationRequest.create()
            .setInterval(1000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
        val client = LocationServices.getSettingsClient(RWAppHelper.instance)
        val locationSettingsResponseTask: Task<LocationSettingsResponse> =
            client.checkLocationSettings(builder.build())
        locationSettingsResponseTask
            .addOnSuccessListener { locationSettingsResponse ->
                if (locationSettingsResponse.getLocationSettingsStates()?.isGpsUsable == true) {
                    try {
                        fusedClient.requestLocationUpdates(
                            mLocationRequest,
                            locationCallback,
                            null
                        )
                    } catch (e: SecurityException) {
                        // Thrown when location permission is missing; it is reported through the
                        // same flag as unusable GPS.
                        Logger2.w("maybeStartFusedProvider: Caught security exception $e")
                        gpsUnusableFlow.value = true
                    }
                } else {
                    Logger2.w("GPS unusable: " + locationSettingsResponse.getLocationSettingsStates())
                    gpsUnusableFlow.value = true
                }
            }
            .addOnFailureListener { e ->
                Logger2.w("Cannot use locations: " + e.message)
                gpsUnusableFlow.value = true
            }
    }

    /**
     * GnssStatus needs a newer API level than the lint baseline, hence the suppression.
     */
    @SuppressLint("NewApi")
    fun logState() {
        // Produces a header with the satellite count and the status age in ms, then one
        // tab-indented line per satellite in the form constellation:svid cn0 usedInFix, for
        // example a GPS satellite 12 at 35.0 dB-Hz used in the fix gives "GPS:12 35.0 true".
        val statusBlob = if (getGnssStatus != null) {
            val status = getGnssStatus as GnssStatus
            ("GNSS Status: " + status.getSatelliteCount() + " satellites " + (System.currentTimeMillis() - getGnssStatusTime) + " age" + "\n" +
                    (0 until status.getSatelliteCount())
                        .joinToString(separator = "\n") { i ->
                            val constellation = constellationNameOf(status, i)
                            "\t" + constellation + ":" + status.getSvid(i) + " " + status.getCn0DbHz(
                                i
                            ) + " " + status.usedInFix(i)
                        })
        } else if (mockSource != null) {
            "Location Mock: " + mockSource.javaClass.getSimpleName()
        } else {
            "GNSS Status Unavailable"
        }

        Logger2.d(statusBlob)
        // When the reset preference is on, updates stop and restart after 5 seconds; startUpdates
        // does not set instance again, so activeHelper stays null after this restart.
        if (AppUtils.getBooleanPrefById(R.string.prefResetGps, false)) {
            Logger2.d("Resubscribing to the GPS")
            stop()
            lifecycleScope.launch {
                delay(5000)

                startUpdates()
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun stop() {
        Logger2.d("stop()")
        instance = null
        // Called on both paths; on the mock path nothing was registered, and the outcome is only
        // logged.
        val locationRemoval: Task<Void?> = fusedClient.removeLocationUpdates(locationCallback)
        locationRemoval.addOnCompleteListener { task: Task<Void?> ->
            Logger2.d(".removeLocationUpdates: isSuccessful: " + task.isSuccessful)
        }
        if (mockSource != null) {
            mockSource.stop()
        }
    }

    /**
     * Sets the flow with no filtering or ordering checks; the latest caller wins.
     */
    fun updateLocation(value: Location) {
        locationFlow.value = value
    }

    private class WeakLocationCallback(helper: LocationHelper) : LocationCallback() {
        private val helperRef: WeakReference<LocationHelper>

        init {
            helperRef = WeakReference<LocationHelper>(helper)
        }

        override fun onLocationResult(locationResult: LocationResult) {
            val location = locationResult.lastLocation
            // If the helper has been garbage collected, the result is dropped.
            val helper = helperRef.get()
            helper?.updateLocation(location)
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            Logger2
                .d("onLocationAvailability() isLocationAvailable: " + locationAvailability.isLocationAvailable())
        }
    }

    /**
     * Implementations are started before getLocations is collected and stopped from stop(); null
     * values from the flow are ignored.
     */
    interface LocationSource {
        fun start()
        fun stop()
        fun getLocations(): StateFlow<Location?>
    }

    /**
     * Keep prevents minification from removing or renaming a receiver that is referenced only by
     * class name.
     */
    @Keep
    class LocationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val helper = activeHelper
            // Intents without a LocationResult, or arriving while no helper is active, are
            // ignored.
            if (helper != null && LocationResult.hasResult(intent)) {
                val result = LocationResult.extractResult(intent)
                val location = result.lastLocation
                helper.updateLocation(location)
            }
        }
    }

    companion object {
        private var instance: LocationHelper? = null

        /**
         * Written only by requestCurrentLocation when the fused lastLocation task succeeds, which
         * can store null when no location is known.
         */
        private var lastLocation: Location? = null
        val activeHelper: LocationHelper?
            get() = instance

        /**
         * Get the last known location, blocking the caller (be careful!) until something is ready.
         * This will first check the active helper, then try to request a new location, then return
         * our internal lastLocation if that fails.
         *
         * @return a Location object or null.
         */
        val lastKnownLocation: Location?
            get() {
                val helper: LocationHelper? = activeHelper
                if (helper != null) {
                    val fromFlow = helper.locationFlowState.value
                    if (fromFlow != null) return fromFlow
                }
                // Blocks the calling thread for up to about 250 ms. A timeout or a null result
                // falls back to lastLocation, while a SecurityException resumed as a failure is
                // rethrown to the caller. Task listeners are delivered on the main thread, so a
                // call from the main thread cannot receive the result while blocked and ends at
                // the timeout.
                return runBlocking(Dispatchers.Default) {
                    // Wait at most 250ms for a fresh location, then fall back to our
                    // internal last location.
                    withTimeoutOrNull(250) {
                        requestCurrentLocation()
                    } ?: lastLocation
                }
            }

        /**
         * Get the fused provider's last location (if it exists), and cache the result. Then push the values back.
         *
         * @return a Location or null.
         */
        @SuppressLint("MissingPermission")
        private suspend fun requestCurrentLocation(): Location? {
            // Has no cancellation handler, so a timeout in lastKnownLocation leaves the listener
            // to resume an already cancelled continuation, which is ignored.
            return suspendCancellableCoroutine<Location?> { cont ->
                try {
                    LocationServices.getFusedLocationProviderClient(RWAppHelper.instance)
                        .lastLocation
                        .addOnCompleteListener { res ->
                            if (res.isSuccessful) {
                                lastLocation = res.result
                                cont.resumeWith(Result.success(res.result))
                            } else {
                                // A failed task returns the cached value and leaves it unchanged.
                                cont.resumeWith(Result.success(lastLocation))
                            }

                        }
                } catch (e: SecurityException) {
                    cont.resumeWith(Result.failure(e))
                }
            }
        }

        /**
         * Fetch the current location.
         *
         * Because these methods require permission, lint warnings are suppressed.
         */
        @SuppressLint("MissingPermission")
        suspend fun fetchCurrentLocation(): Location? {
            // The token lets the pending getCurrentLocation request be cancelled from the catch
            // block below.
            return suspendCancellableCoroutine<Location?> { cont ->
                val cancelToken = CancellationTokenSource()

                // Without full location permission the coroutine resumes with null right away and
                // no request is made.
                if (LocationPermissionRequestAction.Companion.isAllGranted) {
                    try {
                        LocationServices.getFusedLocationProviderClient(RWAppHelper.instance)
                            .getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancelToken.getToken())
                            .addOnCompleteListener { task ->
                                var location: Location? = null
                                // task.result throws when the task failed or was cancelled; the
                                // error is logged and reported, and the caller gets null rather
                                // than an exception.
                                try {
                                    location = task.result
                                } catch (e: Throwable) {
                                    Logger2
                                        .e(e, "Exception when getting location")
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }
                                cont.resumeWith(Result.success(location))
                            }
                    } catch (e: CancellationException) {
                        // If starting the request throws CancellationException, the token is
                        // cancelled and the coroutine is cancelled too, so the caller sees
                        // cancellation, not null.
                        cancelToken.cancel()
                        cont.cancel()
                    }
                } else {
                    // No permissions means no location
                    cont.resumeWith(Result.success(null))
                }
            }
        }

        /**
         * Values outside the listed constants map to "Undefined", which is kept distinct from
         * CONSTELLATION_UNKNOWN's "Unknown".
         */
        private fun constellationNameOf(gnssStatus: GnssStatus, svIndex: Int): String {
            when (gnssStatus.getConstellationType(svIndex)) {
                GnssStatus.CONSTELLATION_BEIDOU -> return "BeiDou"
                GnssStatus.CONSTELLATION_GALILEO -> return "Galileo"
                GnssStatus.CONSTELLATION_GLONASS -> return "GLONASS"
                GnssStatus.CONSTELLATION_GPS -> return "GPS"
                GnssStatus.CONSTELLATION_IRNSS -> return "IRNSS"
                GnssStatus.CONSTELLATION_QZSS -> return "QZSS"
                GnssStatus.CONSTELLATION_SBAS -> return "SBAS"
                GnssStatus.CONSTELLATION_UNKNOWN -> return "Unknown"
                else -> return "Undefined"
            }
        }
    }
}
