/*
 * Plans a route in RoutePlanningActivity and saves it through to the server. pick drives the
 * planner's search and choice list twice, first to start at Home, then to route to a place stored
 * on the server. The save form is then filled in, and the UploadService it starts is run by hand.
 * Finally, the stored route and the saved dialog are checked.
 */
package app.route.save

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.jobs.net.SetPreferenceRequest
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.service.upload.UploadService
import com.google.gson.JsonParser
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * J33: More › Route planner, a route from home to a place picked in the planner's search; Save opens the save form,
 * where a name and a visibility are entered; its Save uploads the route (POST /routes/mobile_create.json) and says so.
 */
@RunWith(RobolectricTestRunner::class)
class RouteSaverTest {
    /** Types [query] in the planner's search, picks [place] and then the choice [choice] offered there. */
    private fun pick(activity: RoutePlanningActivity, query: String, place: String, choice: Int) {
        // The first toolbar item holds the search, and expanding it makes its SearchView available
        // as the action view.
        val item = activity.findViewById<Toolbar>(R.id.v_toolbar).menu.getItem(0).apply { expandActionView() }
        val search = item.actionView as SearchView
        // Typing waits until the activity's search manager exists.
        MapsTestHost.waitUntil("the search") { RoutePlanningActivity.getSearchManager(activity) != null }
        search.setQuery(query, false)
        val field = search.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        // Builds every suggestion row through the adapter and keeps those whose v_search_input
        // text equals place exactly.
        fun found() = (0 until field.adapter.count).map { field.adapter.getView(it, null, FrameLayout(activity)) }
            .filter { it.findViewById<TextView>(R.id.v_search_input).text == place }
        MapsTestHost.waitUntil(place) { found().isNotEmpty() }
        found().first().performClick()
        val list = activity.findViewById<RecyclerView>(R.id.v_action_choice_list)
        MapsTestHost.waitUntil("the choices") { list.visibility == View.VISIBLE && list.childCount > 0 }
        // Binds a fresh view holder for every position instead of reading laid-out children, so
        // each choice is found even when it is not on screen. Exactly one row must carry the
        // choice's label.
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        (0 until adapter.itemCount).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).also { h -> adapter.bindViewHolder(h, it) }.itemView }
            .single { activity.getString(choice) in AppHost.texts(it) }.performClick()
    }

    @Test
    fun plannedRouteIsSavedAndUploaded() {
        val server = MapsTestHost.startSignedIn()
        try {
            MapsTestHost.online()
            // The place lies 0.01° north and 0.01° east of the lat and lng preferences set below.
            server.store().add("places", JsonParser.parseString("""{"name": "Harbour Lighthouse", "lat": 52.10, "lng": 5.13}""").asJsonObject, 0)
            val account = Account.get()
            SetPreferenceRequest.create(account.prefBySerializedName("lat")!!, 52.09f)!!.doWork()
            SetPreferenceRequest.create(account.prefBySerializedName("lng")!!, 5.12f)!!.doWork()
            val activity = MapsTestHost.openPlanner()
            val editor = RoutePlanningActivity.getContextManager(activity)!!.editor

            // Home becomes the start point and the lighthouse the destination, and each pick is
            // followed by a wait for the editor to hold its result.
            pick(activity, "ho", activity.getString(R.string.home), R.string.planner_choice_start_here)
            MapsTestHost.waitUntil("the start point") { editor.startPoint != null }
            pick(activity, "lighth", "Harbour Lighthouse", R.string.planner_choice_route_here)
            MapsTestHost.waitUntil("the route") { editor.segments.isNotEmpty() }

            activity.findViewById<View>(R.id.save).performClick()
            AppHost.idle()
            val form = activity.supportFragmentManager.findFragmentByTag("save")!!.requireView()
            form.findViewById<EditText>(R.id.editTitle).setText("Morning loop")
            // Index 2 of the visibility spinner should reach the server as visibility 2, which is
            // checked below.
            form.findViewById<Spinner>(R.id.spinVisibility).setSelection(2)
            // Drains the services started so far, so the search after Save sees only the ones Save
            // starts.
            generateSequence { shadowOf(activity).nextStartedService }.toList()
            form.findViewById<View>(R.id.buttonSave).performClick()

            // The save starts the upload service, which the system then runs.
            var upload: android.content.Intent? = null
            MapsTestHost.waitUntil("the upload service to be started") {
                // Each poll takes started services off the queue and keeps the first one that is
                // UploadService.
                upload = generateSequence { shadowOf(activity).nextStartedService }.firstOrNull { it.component?.className == UploadService::class.java.name }
                upload != null
            }
            // Robolectric does not run a started service on its own. The test therefore creates
            // UploadService with the captured intent and delivers one start command (flags 0,
            // start id 1).
            val uploads = Robolectric.buildService(UploadService::class.java, upload).create().startCommand(0, 1)
            MapsTestHost.waitUntil("the route on the server") { server.store().list("routes").isNotEmpty() }
            val stored = server.store().list("routes").single()
            assertEquals("Morning loop", stored.get("name").asString)
            assertEquals(2, stored.get("visibility").asInt)
            // More than two track points shows that the planned track itself was uploaded, not
            // just its two ends.
            assertTrue("the route's track reached the server", stored.getAsJsonArray("track_points").size() > 2)

            MapsTestHost.waitUntil("the saved dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(activity.getString(R.string.route_saved)))
            uploads.destroy()
        } finally {
            // The server is stopped even when an assertion fails.
            MapsTestHost.stop(server)
        }
    }
}
