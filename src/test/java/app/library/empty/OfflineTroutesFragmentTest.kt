package app.library.empty

import android.widget.ListView
import android.widget.RadioGroup
import api.PasswordLoginRequest
import app.api.ServerRule
import app.database.TrouteDao
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.troutes.LibraryFragment
import com.evdetor.mobile.fragments.troutes.LibraryHost
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/** J20: Library › Offline lists the routes kept on the device, and "check for updates" fetches the ones not yet cached. */
@RunWith(RobolectricTestRunner::class)
class OfflineTroutesFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun listsKeptRoutesAndChecksForUpdates() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        val id = rule.server.store().add("routes", JsonObject().apply { addProperty("name", "Kept loop"); addProperty("visibility", 0) }, ann.id)
            .get("id").asString
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        TrouteDao.upsert(Troute(TrouteRemoteId.make(id)).apply {
            type = Troute.Type.Route; name = "Kept loop"; userId = Account.get().id; keepOnDevice = true
        })

        LibraryHost.bindSyncServices()
        val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.library)
        AppHost.idle()
        val library = activity.supportFragmentManager.findFragmentById(R.id.fragment_content) as LibraryFragment
        library.highlightTab(LibraryFragment.Tabs.OFFLINE.ordinal)
        AppHost.idle()
        val offline = library.childFragmentManager.findFragmentById(R.id.v_fragment_content) as OfflineTroutesFragment
        val list = offline.requireView().findViewById<ListView>(R.id.v_list)
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }
        assertEquals(1, list.adapter.count)

        // The route changes on the server (its owner renames it there), so "check for updates" has something to fetch.
        rule.server.store().update(rule.server.store().get("routes", id), JsonObject().apply { addProperty("name", "Kept loop, new start") })
        offline.onOptionsItemSelected(RoboMenuItem(R.id.check_updates))
        val updating = activity.getString(R.string.updating)
        rule.waitUntil { ShadowToast.getTextOfLatestToast().let { it != null && it != updating } }
        assertEquals(activity.getString(R.string.some_updated), ShadowToast.getTextOfLatestToast())
    }
}
