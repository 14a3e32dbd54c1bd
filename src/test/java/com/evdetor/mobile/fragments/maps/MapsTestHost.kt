package com.evdetor.mobile.fragments.maps

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.RadioGroup
import app.api.ServerRule
import app.ui.NetworkMonitor
import appserver.AppServer
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.mapbox.maps.MapView
import nl.snp.mobile.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Test host for the map jobs: the server stand-in with a signed-in account, the main loop, touches on the map. */
object MapsTestHost {
    /** Starts the server, points the app at it and signs Ann in, as ServerRule does. */
    fun startSignedIn(): AppServer = ServerRule().run { AppHost.startServer(server); signIn(); server }

    /**
     * The phone is on a network that reaches the internet: Robolectric's active network gets those capabilities, and
     * the app's network monitor (made once per process) is made again so that it finds it.
     */
    fun online() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        NetworkMonitor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Stops the server (FreshProcessPlugin clears the process-wide singletons before the next test's app). */
    fun stop(server: AppServer) {
        server.stop()
    }

    /** Runs the main loop (its clock too) until the condition holds; background jobs run meanwhile. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Dash › More › Route planner: the planner as the More tab's row opens it, once its context manager is up. */
    fun openPlanner(): RoutePlanningActivity {
        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        dash.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.more)
        AppHost.idle()
        AppHost.tap(dash.window.decorView, dash.getString(R.string.route_planner))
        val activity = Robolectric.buildActivity(RoutePlanningActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()
        waitUntil("the planner") { RoutePlanningActivity.getContextManager(activity) != null }
        return activity
    }

    fun mapView(root: View): MapView = find(root) ?: error("no map view on screen")

    private fun find(v: View): MapView? = when (v) {
        is MapView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    /** A finger held on the view at (x, y) until the long-press time has passed. */
    fun longPress(view: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finger put down at the view's middle, moved by (dx, dy) in four steps and lifted. */
    fun drag(view: View, dx: Float, dy: Float) {
        val x = view.width / 2f
        val y = view.height / 2f
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..4) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100L, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
