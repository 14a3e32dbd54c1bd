package app.library.empty

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.fragments.troutes.LibraryFragment
import com.evdetor.mobile.fragments.troutes.LibraryHost
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * J20: a route downloaded from its page (Save › Download for offline) is listed under Library › Offline, and "check for
 * updates" finds its change on the server, or says that it failed. Offline is a paid feature: Ann's account is on a
 * paid plan on the server.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineTroutesFragmentTest {
    @get:Rule val rule = ServerRule()

    /** Ann (paid) downloads her route from its page and opens Library › Offline; gives the route's id and the list. */
    private fun downloadAndOpenOffline(): Pair<String, OfflineTroutesFragment> {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        ann.accountLevel = 2
        val id = rule.server.store().add("routes", JsonObject().apply { addProperty("name", "Kept loop"); addProperty("visibility", 0) }, ann.id)
            .get("id").asString
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        LibraryHost.bindSyncServices()

        val page = Robolectric.buildActivity(TrouteShowActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id")))
            .setup().get()
        val landing = page.findViewById<View>(R.id.landing_container)
        rule.waitUntil { page.getString(R.string.save) in AppHost.texts(landing) }
        AppHost.tap(landing, page.getString(R.string.save))
        rule.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        AppHost.tap(ShadowDialog.getLatestDialog().window!!.decorView, page.getString(R.string.download_for_offline))
        AppHost.idle()
        LibraryHost.runStartedSyncs()

        val (_, library) = LibraryHost.openLibrary()
        library.highlightTab(LibraryFragment.Tabs.OFFLINE.ordinal)
        AppHost.idle()
        val offline = library.childFragmentManager.findFragmentById(R.id.v_fragment_content) as OfflineTroutesFragment
        val list = offline.requireView().findViewById<ListView>(R.id.v_list)
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }
        assertEquals(1, list.adapter.count)
        return id to offline
    }

    /** Taps "check for updates" and gives the toast that follows "Updating". */
    private fun checkForUpdates(offline: OfflineTroutesFragment): String {
        offline.onOptionsItemSelected(RoboMenuItem(R.id.check_updates))
        val updating = offline.getString(R.string.updating)
        rule.waitUntil { ShadowToast.getTextOfLatestToast().let { it != null && it != updating } }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun aRouteDownloadedFromItsPageIsListedAndItsChangeFound() {
        val (id, offline) = downloadAndOpenOffline()
        // The route changes on the server (its owner renames it there), so "check for updates" has something to fetch.
        rule.server.store().update(rule.server.store().get("routes", id), JsonObject().apply { addProperty("name", "Kept loop, new start") })
        assertEquals(offline.getString(R.string.some_updated), checkForUpdates(offline))
    }

    @Test
    fun aCheckThatCannotReachTheServerSaysItFailed() {
        val (_, offline) = downloadAndOpenOffline()
        // The server can't be reached (the app is not in offline mode), so the check fails, and the rider is told so.
        rule.server.stop()
        assertEquals(offline.getString(R.string.updates_failed), checkForUpdates(offline))
    }
}
