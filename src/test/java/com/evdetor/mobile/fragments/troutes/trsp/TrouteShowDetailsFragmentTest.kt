package com.evdetor.mobile.fragments.troutes.trsp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentContainerView
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.fragments.elevation.TrackElevationFragment
import com.evdetor.mobile.fragments.subs.CuesFragment
import com.evdetor.mobile.managers.ElevationProfileViewModel.HighlightedViewportArea
import com.evdetor.mobile.maps.elevation.ElevationHighlightsLayer
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J23: the route page's Cuesheet row opens the details on the cues; its tabs switch to the climbs and the elevation. On
 * the surfaces' plot, a tap picks the surface under the finger.
 */
@RunWith(RobolectricTestRunner::class)
class TrouteShowDetailsFragmentTest {
    @get:Rule val rule = ServerRule()

    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun opensTheCuesThenClimbsAndElevation() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        val route = JsonParser.parseString("""{"name": "Hill loop", "visibility": 0, "distance": 2000,
            "track_points": [{"x": 5.0, "y": 52.0, "e": 10, "d": 0}, {"x": 5.01, "y": 52.0, "e": 60, "d": 700},
                             {"x": 5.02, "y": 52.0, "e": 110, "d": 1400}, {"x": 5.03, "y": 52.0, "e": 100, "d": 2000}],
            "course_points": [{"t": "Left", "n": "Turn left onto Dike Road", "d": 700, "i": 1, "x": 5.01, "y": 52.0}],
            "metrics": {"hills": [{"first_i": 0, "last_i": 2, "ele_gain": 100, "ele_loss": 0, "distance": 1400,
                                   "avg_grade": 7.1, "is_climb": true}]}}""").asJsonObject
        val id = rule.server.store().add("routes", route, ann.id).get("id").asString

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id"))
        val activity = Robolectric.buildActivity(TrouteShowActivity::class.java, intent).setup().get()
        val decor = activity.window.decorView
        rule.waitUntil { find(decor, "Cuesheet") != null }

        var row = find(decor, "Cuesheet")!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        rule.waitUntil { "Turn left onto Dike Road" in AppHost.texts(decor) }
        val details = activity.supportFragmentManager.findFragmentById(R.id.trsp_details) as TrouteShowDetailsFragment
        fun shown() = details.childFragmentManager.findFragmentById(R.id.trspDetailsContent)
        assertTrue(shown() is CuesFragment)
        // The cues fill the details area below the tabs, not a tab's own view.
        assertTrue(shown()!!.requireView().parent is FragmentContainerView)

        val tabs = details.requireView().findViewById<TabLayout>(R.id.tabs)
        fun select(tab: TrouteShowDetailsFragment.Tab) = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == tab }.select()
        select(TrouteShowDetailsFragment.Tab.Climbs)
        rule.waitUntil { shown() is ClimbsFragment }
        select(TrouteShowDetailsFragment.Tab.Elevation)
        rule.waitUntil { shown() is TrackElevationFragment }
    }

    @Test
    fun surfacesPlotTapPicksTheAreaUnderTheFinger() {
        // The surfaces page's layout: the plot and its highlights sit between the previous and next buttons. (The route
        // page offers it only under a lab that the server stand-in does not grant, so it is shown here on its own.)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(R.layout.fragment_trsp_elevation)
        val layer = activity.findViewById<ElevationHighlightsLayer>(R.id.highlightsLayer)
        layer.areas = listOf(HighlightedViewportArea(0.0, 0.5, "paved", false, true), HighlightedViewportArea(0.5, 1.0, "gravel", false, true))
        rule.waitUntil { layer.width > 0 }

        // A tap a quarter of the way across the plot.
        val at = IntArray(2).also { layer.getLocationOnScreen(it) }
        val x = at[0] + layer.width / 4f
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, at[1] + layer.height / 2f, 0))
        }
        assertEquals("paved", layer.areaSelected.value?.tag)
    }
}
