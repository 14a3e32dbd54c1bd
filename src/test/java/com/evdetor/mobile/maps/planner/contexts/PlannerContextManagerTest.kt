/*
 * Two Robolectric tests drive the route planner through its own UI and read the results from the
 * editor of the activity's context manager. The first sets the account's home location through two
 * preference requests, picks Home from the toolbar search and then "start here", and checks that
 * the choice list hides and the start point sits at that location. The second stores an 11-point
 * route with one left turn, opens it in the planner from the route page's Plan action, moves its
 * start to a point beside the route that joins it halfway, and checks that the turn still lands on
 * its own track point. Map, search and routing work finishes asynchronously, so each step polls
 * with MapsTestHost.waitUntil rather than asserting at once. Each test stops the server in
 * finally.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.jobs.net.SetPreferenceRequest
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.Account
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J31: More › Route planner opens the planner; a place picked there offers what to do at it, and the choice taken
 * (start here) closes the choice list and sets the route's start there. A saved route's turn keeps its point when the
 * route is split by a new start that joins it halfway (Tools › Change route › Change start).
 */
@RunWith(RobolectricTestRunner::class)
class PlannerContextManagerTest {
    /**
     * Picking Home should yield the start point stored in the lat and lng preferences below, and
     * the choice list should close once a choice is taken.
     */
    @Test
    fun aChoiceClosesTheListAndTakesEffect() {
        // The server is stopped in the finally block, so a failed wait or assertion does not leave
        // it running for the next test.
        val server = MapsTestHost.startSignedIn()
        try {
            val account = Account.get()
            // Stored as floats, 52.09f differs from 52.09 by at most about 2e-6, well inside the
            // 1e-3 tolerance of the final assertions.
            SetPreferenceRequest.create(account.prefBySerializedName("lat")!!, 52.09f)!!.doWork()
            SetPreferenceRequest.create(account.prefBySerializedName("lng")!!, 5.12f)!!.doWork()
            val activity = MapsTestHost.openPlanner()

            // Home, picked in the planner's search, offers its choices.
            activity.findViewById<Toolbar>(R.id.v_toolbar).menu.getItem(0).expandActionView()
            // The SearchView is read as the item's action view only after the item has been
            // expanded on the line above.
            val search = activity.findViewById<Toolbar>(R.id.v_toolbar).menu.getItem(0).actionView as SearchView
            // The query is typed only once RoutePlanningActivity reports a search manager for this
            // activity.
            MapsTestHost.waitUntil("the search") { RoutePlanningActivity.getSearchManager(activity) != null }
            // Passing false fills in the query without submitting it, so the field only offers
            // suggestions.
            search.setQuery("ho", false)
            // Rows are built straight from the field's adapter with a throwaway parent; single
            // fails unless exactly one row reads the Home string.
            val field = search.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
            (0 until field.adapter.count).map { field.adapter.getView(it, null, FrameLayout(activity)) }
                .single { it.findViewById<TextView>(R.id.v_search_input).text == activity.getString(R.string.home) }.performClick()
            // The list must be both visible and populated before its rows are read.
            val list = activity.findViewById<RecyclerView>(R.id.v_action_choice_list)
            MapsTestHost.waitUntil("the choices") { list.visibility == View.VISIBLE && list.childCount > 0 }

            // The list's rows, as the list binds them when scrolled to.
            @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // Each row is created and bound through the adapter as scrolling would do it, so every
            // item is reachable whatever the list has laid out; single requires exactly one row
            // holding the "start here" text.
            val start = (0 until adapter.itemCount).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).also { h -> adapter.bindViewHolder(h, it) }.itemView }
                .single { activity.getString(R.string.planner_choice_start_here) in AppHost.texts(it) }
            start.performClick()
            // The start point is set asynchronously after the click, so it is polled before the
            // list's visibility is checked.
            MapsTestHost.waitUntil("the start point") { RoutePlanningActivity.getContextManager(activity)!!.editor.startPoint != null }
            assertEquals(View.GONE, list.visibility)
            val point = RoutePlanningActivity.getContextManager(activity)!!.editor.startPoint!!
            assertEquals(52.09, point.latitude, 1e-3)
            assertEquals(5.12, point.longitude, 1e-3)
        } finally {
            MapsTestHost.stop(server)
        }
    }

    /**
     * The route is stored under the signed-in account and opened in the planner from its route
     * page.
     */
    @Test
    fun aNewStartJoiningARouteKeepsItsTurnOnItsPoint() {
        val server = MapsTestHost.startSignedIn()
        try {
            // Ann's route: 11 points north along 5.12, about 111 m apart, a left turn at the ninth.
            val points = JsonArray()
            // A step of 0.001° of latitude is about 111.195 m, so d is the running distance: the
            // last point, i = 10, is at 1111.95 m.
            for (i in 0..10) points.add(JsonObject().apply {
                addProperty("x", 5.12); addProperty("y", 52.09 + i * 0.001); addProperty("d", i * 111.195); addProperty("e", 0.0)
            })
            val turn = JsonObject().apply {
                // The turn sits on track index 8: y = 52.09 + 8 × 0.001 = 52.098 and d = 8 ×
                // 111.195 = 889.56 m.
                addProperty("x", 5.12); addProperty("y", 52.098); addProperty("t", "Left"); addProperty("d", 8 * 111.195); addProperty("i", 8)
            }
            val id = server.store().add("routes", JsonObject().apply {
                addProperty("name", "Canal loop"); addProperty("visibility", 0)
                add("track_points", points); add("course_points", JsonArray().apply { add(turn) })
            }, Account.get().id.toLong()).get("id").asString

            // The route's page › Plan opens it in the planner.
            val page = Robolectric.buildActivity(TrouteShowActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id"))).setup().get()
            // The Plan action is tapped by its visible text, so the test waits until the route
            // page shows that text.
            val plan = page.getString(R.string.action_plan)
            MapsTestHost.waitUntil("the route's page") { plan in AppHost.texts(page.window.decorView) }
            AppHost.tap(page.window.decorView, plan)
            // Robolectric only records the planner's start intent, so the planner activity is
            // built from that recorded intent.
            MapsTestHost.waitUntil("the planner to start") { shadowOf(page).peekNextStartedActivity() != null }
            val activity = Robolectric.buildActivity(RoutePlanningActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
            MapsTestHost.waitUntil("the planner") { RoutePlanningActivity.getContextManager(activity) != null }
            val editor = RoutePlanningActivity.getContextManager(activity)!!.editor
            // Segments appear only once the route has loaded into the editor.
            MapsTestHost.waitUntil("the route in the planner") { editor.segments.isNotEmpty() }

            // Tools › Change route › Change start; a new start beside the route, Next, then the route joined halfway.
            val root = activity.window.decorView
            // Tab index 1 is the tab that offers the "Change route" tool.
            activity.findViewById<TabLayout>(R.id.v_tabs).getTabAt(1)!!.view.performClick()
            MapsTestHost.waitUntil("the tools") { activity.getString(R.string.change_route) in AppHost.texts(root) }
            AppHost.tap(root, activity.getString(R.string.change_route))
            MapsTestHost.waitUntil("the route tools") { activity.getString(R.string.change_start) in AppHost.texts(root) }
            AppHost.tap(root, activity.getString(R.string.change_start))
            val map = MapsTestHost.mapView(root)
            // The coordinate is turned into a screen pixel through the current camera, and that
            // pixel is long-pressed.
            fun press(lat: Double, lng: Double) = map.getMapboxMap().pixelForCoordinate(Point.fromLngLat(lng, lat))
                .let { MapsTestHost.longPress(map, it.x.toFloat(), it.y.toFloat()) }
            // The new start lies at 5.118, just west of the route's line at 5.12 and near its
            // first points.
            press(52.0905, 5.118)
            AppHost.tap(root, activity.getString(R.string.next))
            // The join at 52.0945 lies on the route between index 4 (52.094) and index 5 (52.095),
            // about halfway along.
            press(52.0945, 5.12)
            val done = activity.findViewById<View>(R.id.v_context_ui).findViewById<View>(R.id.v_button_done)
            // Done becomes enabled only once the route to the join exists, so it is clicked only
            // after that.
            MapsTestHost.waitUntil("the route to the join") { done.isEnabled }
            done.performClick()
            MapsTestHost.waitUntil("the new start") { editor.segments.size == 2 }

            // The turn still sits on its point of the changed route.
            val track = editor.segments.first().points + editor.segments.drop(1).flatMap { it.points.drop(1) }
            // single also checks that the change kept exactly one cue.
            val cue = editor.cues.single()
            assertEquals("Left", cue.actionText)
            // After the change, the cue's index must still point at the turn's original latitude
            // of 52.098, within 1e-5.
            assertEquals(52.098, track[cue.trackIndex].pos.latitude, 1e-5)
        } finally {
            // The server is stopped even when the test fails.
            MapsTestHost.stop(server)
        }
    }
}
