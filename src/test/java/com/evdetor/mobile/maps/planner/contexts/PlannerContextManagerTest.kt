package com.evdetor.mobile.maps.planner.contexts

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.jobs.net.SetPreferenceRequest
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J31: More › Route planner opens the planner; a place picked there offers what to do at it, and the choice taken
 * (start here) closes the choice list and sets the route's start there.
 */
@RunWith(RobolectricTestRunner::class)
class PlannerContextManagerTest {
    @Test
    fun aChoiceClosesTheListAndTakesEffect() {
        val server = MapsTestHost.startSignedIn()
        try {
            val account = Account.get()
            SetPreferenceRequest.create(account.prefBySerializedName("lat")!!, 52.09f)!!.doWork()
            SetPreferenceRequest.create(account.prefBySerializedName("lng")!!, 5.12f)!!.doWork()
            val activity = MapsTestHost.openPlanner()

            // Home, picked in the planner's search, offers its choices.
            activity.findViewById<Toolbar>(R.id.v_toolbar).menu.getItem(0).expandActionView()
            val search = activity.findViewById<Toolbar>(R.id.v_toolbar).menu.getItem(0).actionView as SearchView
            MapsTestHost.waitUntil("the search") { RoutePlanningActivity.getSearchManager(activity) != null }
            search.setQuery("ho", false)
            val field = search.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
            (0 until field.adapter.count).map { field.adapter.getView(it, null, FrameLayout(activity)) }
                .single { it.findViewById<TextView>(R.id.v_search_input).text == activity.getString(R.string.home) }.performClick()
            val list = activity.findViewById<RecyclerView>(R.id.v_action_choice_list)
            MapsTestHost.waitUntil("the choices") { list.visibility == View.VISIBLE && list.childCount > 0 }

            // The list's rows, as the list binds them when scrolled to.
            @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            val start = (0 until adapter.itemCount).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).also { h -> adapter.bindViewHolder(h, it) }.itemView }
                .single { activity.getString(R.string.planner_choice_start_here) in AppHost.texts(it) }
            start.performClick()
            MapsTestHost.waitUntil("the start point") { RoutePlanningActivity.getContextManager(activity)!!.editor.startPoint != null }
            assertEquals(View.GONE, list.visibility)
            val point = RoutePlanningActivity.getContextManager(activity)!!.editor.startPoint!!
            assertEquals(52.09, point.latitude, 1e-3)
            assertEquals(5.12, point.longitude, 1e-3)
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
