package com.evdetor.mobile.activity.recording

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import app.database.TrackPointStore
import app.resources2.AppUtils
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.troutes.LibraryHost
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.service.RWLoggingService
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * A ride as the recording jobs start it: location permission granted and GPS on, the launcher's Record button opens
 * RouteLoggingActivity, which starts and binds RWLoggingService; fixes fed to the location manager reach the logger
 * thread through the fused-location stand-in. The phone is online. As a rule, it ends the logging service after the test.
 */
class RecordingHost : ExternalResource() {
    val app by lazy { RuntimeEnvironment.getApplication() }
    private val locationManager by lazy { app.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    lateinit var service: ServiceController<RWLoggingService>
    lateinit var screen: RouteLoggingActivity
    /** Where the next fix lies north of (a test may set it). */
    var lat = 45.5
    private var time = 0L

    val trip: TrouteLocalId get() = service.get().tripId!!

    /** Runs the main looper and gives the logger thread time, until [done] holds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            if (System.nanoTime() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * [open] starts recording from the launcher (its Record button by default; or a page reached from it); [gps]: the
     * logger listens to the GPS (not to a replayed track); [autoPause]: the rider's auto-pause setting.
     */
    fun startFromLauncher(gps: Boolean = true, autoPause: Boolean = false, open: (RWGPSDashActivity) -> Unit = { it.findViewById<View>(R.id.go_ride).performClick() }) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Online: the active network reaches the internet.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        AppUtils.writeBooleanPref(app, app.getString(R.string.pref_auto_pause_key), autoPause)
        // A rider who has seen the recording intro.
        AppUtils.writeEnumPrefApp("com.evdetor.mobile.settings.RECORDING_INTRO_SEEN", IntroState.Seen)
        time = System.currentTimeMillis()

        // The system creates each service on start and bind; Robolectric hands each bind that service's own binder.
        service = Robolectric.buildService(RWLoggingService::class.java).create()
        val intent = Intent(app, RWLoggingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, RWLoggingService::class.java), service.get().onBind(intent))
        LibraryHost.bindSyncServices()

        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        open(dash)
        var recordIntent: Intent? = null
        waitUntil("the recording screen to be started") {
            recordIntent = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == RouteLoggingActivity::class.java.name }
            recordIntent != null
        }

        screen = Robolectric.buildActivity(RouteLoggingActivity::class.java, recordIntent!!).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The app starts other services too (uploads); the screen starts the logging service.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == RWLoggingService::class.java.name }
        service.withIntent(started).startCommand(0, 1)

        waitUntil("the logger to listen to the GPS") {
            service.get().tripId != null && (!gps || shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty())
        }
    }

    /**
     * Fixes a second apart northwards along longitude [lng] (at [speed] m/s; 11 m/s by default, about 11 m apart);
     * the logger's one-second timer records each.
     */
    fun ride(fixes: Int, speed: Float = 11f, lng: Double = -122.6) {
        repeat(fixes) {
            lat += 0.0001 * speed / 11
            time += 1000
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; accuracy = 5f; this.speed = speed; altitude = 50.0
                this.time = this@RecordingHost.time
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(locationManager).simulateLocation(fix)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(30)
        }
    }

    /** Ends the logging service as the system does (its logger thread shuts down). */
    fun stop() {
        if (::service.isInitialized && RWLoggingService.getInstance() != null) {
            val logger = service.get().loggerThread
            service.destroy()
            // The logger thread handles the shutdown on its next timer tick, then ends.
            waitUntil("the logger thread to end") {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                logger?.isAlive != true
            }
        }
    }

    override fun after() = stop()

    fun points(): Int = TrackPointStore.queryPoints(trip, false, null)!!.use { it.count }
}
