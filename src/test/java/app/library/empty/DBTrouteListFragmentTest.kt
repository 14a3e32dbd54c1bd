package app.library.empty

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.api.ServerRule
import app.database.TrouteDao
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.auth.LoggedOutActivity
import com.evdetor.mobile.fragments.troutes.LibraryFragment
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.fragments.troutes.LibraryHost
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J18: Library › Rides and › Routes list my trips and routes, which each list's own sync brings from the server into
 * routes.db (MapsTestHost.waitUntil runs the main loop's clock: a list reloads 100 ms after a change).
 */
@RunWith(RobolectricTestRunner::class)
class DBTrouteListFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun ridesAndRoutesTabsListMySyncedTroutes() {
        val ann = rule.signIn()
        rule.server.store().add("trips", JsonObject().apply { addProperty("name", "Morning ride"); addProperty("departed_at", "2026-12-01T08:00:00Z") }, ann.id)
        val route = rule.server.store().add("routes", JsonObject().apply { addProperty("name", "Coast route") }, ann.id)
        // As the server keeps a route its user created: the route, and its relation to the user (routes/sync_related).
        rule.server.store().add("related_routes", JsonObject().apply { add("route_id", route.get("id")); addProperty("action", "created") }, ann.id)

        LibraryHost.bindSyncServices()
        val (activity, library) = LibraryHost.openLibrary()
        fun listed(name: String) {
            val list = library.childFragmentManager.findFragmentById(R.id.v_fragment_content)!!.requireView().findViewById<ListView>(R.id.v_list)
            MapsTestHost.waitUntil(name) {
                LibraryHost.runStartedSyncs()
                list.measure(0, 0); list.layout(0, 0, 1080, 1920)
                name in AppHost.texts(list)
            }
        }
        listed("Morning ride")
        library.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(LibraryFragment.Tabs.ROUTES.ordinal)!!.select()
        AppHost.idle()
        listed("Coast route")
    }

    /** J18 without an account: over the rides, the header's Log in button (labelled) opens the log-in screen. */
    @Test
    fun ridesWithoutAnAccountOfferLogIn() {
        // A ride recorded on this phone before any log-in.
        TrouteDao.upsert(Troute(TrouteRemoteId.make("501")).apply { type = Troute.Type.Trip; name = "Morning ride"; userId = Account.get().id })
        LibraryHost.bindSyncServices()
        val (activity, library) = LibraryHost.openLibrary()
        val rides = library.childFragmentManager.findFragmentById(R.id.v_fragment_content)!!.requireView()
        val header = rides.findViewById<ViewGroup>(R.id.v_header_container)
        rule.waitUntil { header.visibility == View.VISIBLE }
        assertEquals(listOf("Log in", "Dismiss"), AppHost.texts(header))
        while (shadowOf(activity).nextStartedActivity != null) continue
        header.findViewById<View>(R.id.v_log_in_button).performClick()
        assertEquals(LoggedOutActivity.getLogoutIntent().component, shadowOf(activity).nextStartedActivity?.component)
    }
}
