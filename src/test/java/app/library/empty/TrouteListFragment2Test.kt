package app.library.empty

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RadioGroup
import api.PasswordLoginRequest
import app.api.ServerRule
import app.database.TrouteDao
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.activity.auth.LoggedOutActivity
import com.evdetor.mobile.fragments.troutes.LibraryFragment
import com.evdetor.mobile.fragments.troutes.LibraryHost
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J18: Library › Rides and › Routes list my trips and routes from the local DB (routes.db). */
@RunWith(RobolectricTestRunner::class)
class TrouteListFragment2Test {
    @get:Rule val rule = ServerRule()

    private fun store(id: String, name: String, type: Troute.Type) =
        TrouteDao.upsert(Troute(TrouteRemoteId.make(id)).apply { this.type = type; this.name = name; userId = Account.get().id })

    @Test
    fun ridesAndRoutesTabsListMyLocalTroutes() {
        rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        store("501", "Morning ride", Troute.Type.Trip)
        store("601", "Coast route", Troute.Type.Route)

        LibraryHost.bindSyncServices()
        val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.library)
        AppHost.idle()
        val library = activity.supportFragmentManager.findFragmentById(R.id.fragment_content) as LibraryFragment
        fun listed(): List<String> {
            val list = library.childFragmentManager.findFragmentById(R.id.v_fragment_content)!!.requireView().findViewById<ListView>(R.id.v_list)
            rule.waitUntil { (list.adapter?.count ?: 0) > 0 }
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            return AppHost.texts(list)
        }
        assert(listed().contains("Morning ride")) { listed().toString() }

        library.highlightTab(LibraryFragment.Tabs.ROUTES.ordinal)
        AppHost.idle()
        assertEquals(LibraryFragment.Tabs.ROUTES, library.getCurrentTab())
        assert(listed().contains("Coast route")) { listed().toString() }
    }

    /** J18 without an account: over the rides, the header's Log in button (labelled) opens the log-in screen. */
    @Test
    fun ridesWithoutAnAccountOfferLogIn() {
        store("501", "Morning ride", Troute.Type.Trip)
        LibraryHost.bindSyncServices()
        val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.library)
        AppHost.idle()
        val library = activity.supportFragmentManager.findFragmentById(R.id.fragment_content) as LibraryFragment
        val rides = library.childFragmentManager.findFragmentById(R.id.v_fragment_content)!!.requireView()
        val header = rides.findViewById<ViewGroup>(R.id.v_header_container)
        rule.waitUntil { header.visibility == View.VISIBLE }
        assertEquals(listOf("Log in", "Dismiss"), AppHost.texts(header))
        while (shadowOf(activity).nextStartedActivity != null) continue
        header.findViewById<View>(R.id.v_log_in_button).performClick()
        assertEquals(LoggedOutActivity.getLogoutIntent().component, shadowOf(activity).nextStartedActivity?.component)
    }
}
