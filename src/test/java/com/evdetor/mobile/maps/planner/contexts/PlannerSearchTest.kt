package com.evdetor.mobile.maps.planner.contexts

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.google.gson.JsonParser
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J32: in the planner (More › Route planner), typing part of a place's name in the toolbar's search lists the places the place search host
 * (Google's, here its stand-in with stored places) finds for it; picking one moves the map there and offers what to
 * do at that place (start here, add a POI).
 */
@RunWith(RobolectricTestRunner::class)
class PlannerSearchTest {
    @Test
    fun typedPlaceIsFoundAndShownOnTheMap() {
        val server = MapsTestHost.startSignedIn()
        try {
            for ((name, lat) in listOf("Harbour Lighthouse" to 52.10, "Old Mill" to 52.20)) {
                server.store().add("places", JsonParser.parseString("""{"name": "$name", "lat": $lat, "lng": 5.13}""").asJsonObject, 0)
            }
            val activity = MapsTestHost.openPlanner()
            val mapView = MapsTestHost.mapView(activity.window.decorView)

            activity.findViewById<Toolbar>(R.id.v_toolbar).menu.getItem(0).expandActionView()
            val search = activity.findViewById<Toolbar>(R.id.v_toolbar).menu.getItem(0).actionView as SearchView
            MapsTestHost.waitUntil("the search") { RoutePlanningActivity.getSearchManager(activity) != null }
            search.setQuery("lighth", false)
            val field = search.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
            fun rows() = (0 until field.adapter.count).map { field.adapter.getView(it, null, FrameLayout(activity)) }
            fun name(row: View) = row.findViewById<TextView>(R.id.v_search_input).text.toString()
            MapsTestHost.waitUntil("the places found") { rows().map(::name) == listOf("Harbour Lighthouse") }
            rows().single().performClick()

            MapsTestHost.waitUntil("the map at the place") {
                val center = mapView.getMapboxMap().cameraState.center
                Math.abs(center.latitude() - 52.10) < 1e-3 && Math.abs(center.longitude() - 5.13) < 1e-3
            }
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.v_action_choice_list).visibility)
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
