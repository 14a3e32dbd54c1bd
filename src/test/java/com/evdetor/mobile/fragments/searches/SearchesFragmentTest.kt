/*
 * Robolectric tests that drive the Dash activity's Explore tab against a signed-in test server
 * from MapsTestHost. Each test follows the same steps: start the server, seed routes into its
 * store, build the activity and check the Explore radio button. It then polls with waitUntil until
 * the map camera, a dialog or the bottom sheet reaches the expected state. The server is stopped
 * in a finally block, so it is shut down even when a wait times out or an assertion fails. The
 * polls and touch events all act on the one activity that each test builds.
 */
package com.evdetor.mobile.fragments.searches

import android.Manifest
import android.content.DialogInterface
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/**
 * J15: the Dash's Explore tab moves the map to the account's place and lists the public routes there (/explore.json)
 * in its tray; after a drag, the zoom "+" zooms in where the drag left the map. With location off, the map's location
 * button asks to open the location settings, and opens them only if the user agrees. A tap on a route's start on
 * the map opens that route in the tray.
 */
@RunWith(RobolectricTestRunner::class)
class SearchesFragmentTest {
    /**
     * Builds a route record whose start is (lat, lng) and whose bounding box extends 0.01 degrees
     * each way, e.g. (45.52, -122.68) gives sw (45.51, -122.69) and ne (45.53, -122.67);
     * visibility and distance are the same for every route.
     */
    private fun route(name: String, lat: Double, lng: Double) = JsonObject().apply {
        addProperty("type", "route")
        addProperty("name", name)
        addProperty("visibility", 0)
        addProperty("distance", 12000.0)
        addProperty("first_lat", lat); addProperty("first_lng", lng)
        addProperty("sw_lat", lat - 0.01); addProperty("sw_lng", lng - 0.01)
        addProperty("ne_lat", lat + 0.01); addProperty("ne_lng", lng + 0.01)
    }

    @Test
    fun exploreTabListsTheRoutesAroundTheAccount() {
        // The returned server has to reach MapsTestHost.stop, so all later steps sit inside the
        // try.
        val server = MapsTestHost.startSignedIn()
        try {
            val owner = server.store().signUp("bob@example.org", "secret12", "Bob")
            server.store().add("routes", route("Near loop", 45.52, -122.68), owner.id)
            // The two routes differ only in name and place, so the tray listing one and not the
            // other shows that the listing depends on place, not on what the store holds.
            server.store().add("routes", route("Far loop", 40.0, -100.0), owner.id)

            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.explore)
            // The tray's recycler view exists only once the Explore content is shown, so it is
            // looked up after this wait.
            MapsTestHost.waitUntil("the Explore tray") { activity.findViewById<View>(R.id.tray_recycler_view) != null }
            val tray = activity.findViewById<View>(R.id.tray_recycler_view)

            // Waiting for the near route first means the absence check below runs against loaded
            // rows instead of passing on an empty tray.
            MapsTestHost.waitUntil("the tray's rows") { "Near loop" in AppHost.texts(tray) }
            assertFalse("Far loop" in AppHost.texts(tray))

            // "+" zooms in one step where the camera is, also after a drag moved it from where the last zoom ended.
            val coordinator = activity.findViewById<View>(R.id.coordinator)
            val mapView = MapsTestHost.mapView(coordinator)
            // Reads cameraState on each call, so every check sees the camera as it is at that
            // moment.
            val camera = { mapView.getMapboxMap().cameraState }
            val zoomIn = coordinator.findViewById<View>(R.id.zoom_in_button)
            // Baseline zoom: the first "+" must reach zoom + 1 and the second zoom + 2, e.g. 12
            // becomes 13 and then 14.
            val zoom = camera().zoom
            zoomIn.performClick()
            // The zoom does not land at once, so the test polls for it with a 1e-6 tolerance.
            MapsTestHost.waitUntil("the first zoom") { abs(camera().zoom - (zoom + 1)) < 1e-6 }
            // Lets pending work settle, so the centre read next is the one where the zoom ended.
            AppHost.idle()
            val zoomed = camera().center
            MapsTestHost.drag(mapView, -150f, 80f)
            val dragged = camera().center
            // Makes sure the drag really moved the map; otherwise the centre checks below would
            // pass without testing anything.
            assertTrue("the drag moved the map", abs(dragged.longitude() - zoomed.longitude()) > 1e-6)
            zoomIn.performClick()
            MapsTestHost.waitUntil("the second zoom") { abs(camera().zoom - (zoom + 2)) < 1e-6 }
            AppHost.idle()
            // The centre after the second zoom must match the dragged centre within 1e-9, not the
            // place where the first zoom ended.
            assertEquals(dragged.longitude(), camera().center.longitude(), 1e-9)
            assertEquals(dragged.latitude(), camera().center.latitude(), 1e-9)
        } finally {
            MapsTestHost.stop(server)
        }
    }

    @Test
    fun declinedLocationServicesPromptOpensNoSettings() {
        val server = MapsTestHost.startSignedIn()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The permission is granted and location is switched off, so the only thing missing is
            // the location service itself.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.explore)
            MapsTestHost.waitUntil("the location button") { activity.findViewById<View>(R.id.v_show_location)?.visibility == View.VISIBLE }

            // Location is off: the map's location button explains the location settings; the user says no thanks.
            activity.findViewById<View>(R.id.v_show_location).performClick()
            // The prompt is recognised by this title text among whatever dialogs are showing.
            val title = app.getString(R.string.enable_location_services)
            // Searches the fragments depth-first, descending into each child fragment manager, and
            // returns the first AlertDialog of a DialogFragment that is showing and contains the
            // title; it returns null when none matches.
            fun prompt(fm: FragmentManager): AlertDialog? = fm.fragments.firstNotNullOfOrNull {
                ((it as? DialogFragment)?.dialog as? AlertDialog)?.takeIf { d -> d.isShowing && title in AppHost.texts(d.window!!.decorView) }
                    ?: prompt(it.childFragmentManager)
            }
            MapsTestHost.waitUntil("the location services prompt") { prompt(activity.supportFragmentManager) != null }
            val dialog = prompt(activity.supportFragmentManager)!!
            // The negative button is the user's refusal.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            AppHost.idle()
            // generateSequence drains the recorded activity starts until nextStartedActivity
            // returns null, and fails if any of them was the location source settings screen.
            assertFalse(generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS })
        } finally {
            MapsTestHost.stop(server)
        }
    }

    @Test
    fun tapOnARouteStartOpensItInTheTray() {
        val server = MapsTestHost.startSignedIn()
        try {
            val owner = server.store().signUp("bob@example.org", "secret12", "Bob")
            // The route's simplified polyline (six values a point, 1e5 precision): its start (45.52, -122.68), then
            // 0.01 north-east of it.
            server.store().add("routes", route("Near loop", 45.52, -122.68).apply {
                addProperty("simplified_polyline", "_sytG~|wkV????o}@o}@????")
            }, owner.id)

            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.explore)
            // The recycler may not exist yet, hence the null-safe lookup; == true turns a missing
            // view into false.
            MapsTestHost.waitUntil("the tray's rows") {
                activity.findViewById<View>(R.id.tray_recycler_view)?.let { "Near loop" in AppHost.texts(it) } == true
            }
            val mapView = MapsTestHost.mapView(activity.findViewById(R.id.coordinator))
            val sheet = BottomSheetBehavior.from(activity.findViewById<LinearLayout>(R.id.bottomSheet))
            // The sheet starts collapsed, so reaching EXPANDED later can only come from the tap.
            assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)

            // A single tap (down, up, and no second tap) on the route's start icon.
            val start = mapView.getMapboxMap().pixelForCoordinate(Point.fromLngLat(-122.68, 45.52))
            // The up event reuses this down time and comes 50 ms later, so the two events form one
            // short press at a single spot.
            val down = SystemClock.uptimeMillis()
            mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, start.x.toFloat(), start.y.toFloat(), 0))
            mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, start.x.toFloat(), start.y.toFloat(), 0))
            MapsTestHost.waitUntil("the route opened in the tray") { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
