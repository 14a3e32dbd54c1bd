package com.evdetor.mobile.maps.planner.contexts

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.jobs.net.SetPreferenceRequest
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J32: in the planner, the search in the toolbar lists the current location, home and earlier places; picking Home
 * moves the map there and offers what to do at that place (start here, add a POI).
 */
@RunWith(RobolectricTestRunner::class)
class PlannerSearchTest {
    @Test
    fun pickingHomeMovesThePlannerThere() {
        val server = MapsTestHost.startSignedIn()
        try {
            val account = Account.get()
            SetPreferenceRequest.create(account.prefBySerializedName("lat")!!, 52.09f)!!.doWork()
            SetPreferenceRequest.create(account.prefBySerializedName("lng")!!, 5.12f)!!.doWork()
            val activity = Robolectric.buildActivity(RoutePlanningActivity::class.java).setup().get()
            MapsTestHost.waitUntil("the planner") { RoutePlanningActivity.getContextManager(activity) != null }
            val mapView = MapsTestHost.mapView(activity.window.decorView)

            activity.findViewById<Toolbar>(R.id.v_toolbar).menu.getItem(0).expandActionView()
            val search = activity.findViewById<Toolbar>(R.id.v_toolbar).menu.getItem(0).actionView as SearchView
            MapsTestHost.waitUntil("the search") { RoutePlanningActivity.getSearchManager(activity) != null }
            search.setQuery("ho", false)
            val field = search.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
            val rows = (0 until field.adapter.count).map { field.adapter.getView(it, null, FrameLayout(activity)) }
            val home = rows.single { (it.findViewById<android.widget.TextView>(R.id.v_search_input)).text == activity.getString(R.string.home) }
            home.performClick()

            MapsTestHost.waitUntil("the map at home") {
                val center = mapView.getMapboxMap().cameraState.center
                Math.abs(center.latitude() - 52.09) < 1e-3 && Math.abs(center.longitude() - 5.12) < 1e-3
            }
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.v_action_choice_list).visibility)
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
