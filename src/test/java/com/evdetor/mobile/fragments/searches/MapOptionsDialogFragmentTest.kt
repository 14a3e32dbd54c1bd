package com.evdetor.mobile.fragments.searches

import android.view.View
import android.widget.RadioGroup
import android.view.ViewGroup
import android.widget.TextView
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.views.MapOptionsView
import nl.snp.mobile.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J72: on a map screen, the map options button opens the options grid; picking Satellite loads the satellite style. */
@RunWith(RobolectricTestRunner::class)
class MapOptionsDialogFragmentTest {
    private fun rowWithText(group: ViewGroup, text: String): View? = (0 until group.childCount).map { group.getChildAt(it) }
        .firstOrNull { child -> hasText(child, text) }

    private fun hasText(v: View, text: String): Boolean = when (v) {
        is TextView -> v.text?.toString() == text
        is ViewGroup -> (0 until v.childCount).any { hasText(v.getChildAt(it), text) }
        else -> false
    }

    @Test
    fun pickingSatelliteLoadsTheSatelliteStyle() {
        val server = MapsTestHost.startSignedIn()
        try {
            val activity = Robolectric.buildActivity(RoutePlanningActivity::class.java).setup().get()
            MapsTestHost.waitUntil("the planner") { RoutePlanningActivity.getContextManager(activity) != null }
            val mapView = MapsTestHost.mapView(activity.window.decorView)

            activity.findViewById<View>(R.id.v_map_options).performClick()
            val grid = activity.findViewById<MapOptionsView>(R.id.v_map_options_overlay)
            MapsTestHost.waitUntil("the options grid") { grid.isShown && rowWithText(grid, "Satellite") != null }
            rowWithText(grid, "Satellite")!!.performClick()

            MapsTestHost.waitUntil("the satellite style") {
                mapView.getMapboxMap().getStyle()?.styleURI == "mapbox://styles/mapbox/satellite-v9"
            }
        } finally {
            MapsTestHost.stop(server)
        }
    }

    @Test
    fun exploreMapOptionsButtonOpensTheOptionsDialog() {
        val server = MapsTestHost.startSignedIn()
        try {
            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.explore)
            MapsTestHost.waitUntil("the Explore map") { activity.findViewById<View>(R.id.v_map_options) != null }

            activity.findViewById<View>(R.id.v_map_options).performClick()

            MapsTestHost.waitUntil("the options dialog") {
                (activity.supportFragmentManager.findFragmentByTag("SearchesMapOptions") as? MapOptionsDialogFragment)?.dialog?.isShowing == true
            }
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
