/*
 * Drives a route download end to end under Robolectric. A server is started, an account at level 2
 * is logged in, and a two-point route is stored on the server; the route's page is then opened so
 * its view model loads the route. The download action on that route starts the offline sync
 * service, whose Intent is captured and used to build the service by hand, with a listener bound
 * before create() to record task states. Once the single task reports done without failure, the
 * test checks the tile table, the dirty-tile query, the local route row and the server's
 * favorites, and stops the server in finally.
 */
package com.evdetor.mobile.service

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import api.PasswordLoginRequest
import app.database.TileCache
import app.database.TrouteDao
import app.provider.TilesContract
import com.evdetor.mobile.lib.model.misc.iterator
import app.troute.actions.DownloadTrouteAction
import app.ui.Outcome
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.managers.TrouteActionMenu
import com.evdetor.mobile.service.offline_task.OfflineTask
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J48: "Download" on a route's page keeps the route on the phone: the sync service marks the map tiles along it,
 * fetches them from the tile host (its stand-in, reached through the network) and pins the route.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineSyncServiceTest {
    @Test
    fun routeIsDownloadedForOfflineUse() {
        val server = AppHost.startServer()
        try {
            val ann = server.store().signUp("ann@example.org", "secret12", "Ann")
            // The level is set on the server's record before the login below, so the logged-in
            // account is made at that level.
            ann.accountLevel = 2
            // doWork runs the request in place; asserting a null error stops the test here if the
            // login failed, instead of at a later wait.
            assertNull(PasswordLoginRequest("ann@example.org", "secret12").apply { doWork() }.error)
            MapsTestHost.online()
            // Both points sit on one meridian 0.001° of latitude apart, about 111 m, which is the
            // d given for the second point.
            val route = JsonParser.parseString("""{"name": "Canal loop", "visibility": 0,
                "track_points": [{"x": 5.0, "y": 52.0, "d": 0}, {"x": 5.0, "y": 52.001, "d": 111}]}""").asJsonObject
            // The store returns the saved object with its server id, which both the deep link and
            // the favorites check below use.
            val id = server.store().add("routes", route, ann.id).get("id").asString

            val app = RuntimeEnvironment.getApplication()
            // The VIEW intent carries the route's deep link and is pinned to TrouteShowActivity
            // with setClass, so no intent resolution is involved.
            val page = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id")).setClass(app, TrouteShowActivity::class.java)
            val activity = Robolectric.buildActivity(TrouteShowActivity::class.java, page).setup().get()
            // A ViewModelProvider on the same activity returns the view model instance the
            // activity already uses.
            val model = ViewModelProvider(activity)[TrouteShowViewModel::class.java]
            // The route loads asynchronously; the wait polls until the flow holds Success, which
            // the cast on the next line relies on.
            MapsTestHost.waitUntil("the route") { model.trouteFlow.value is Outcome.Success }
            val troute = (model.trouteFlow.value as Outcome.Success).value.troute
            TrouteActionMenu(activity, activity.getActionHost()).performAction(DownloadTrouteAction::class.java, troute)

            // Robolectric only records started services; nextStartedService pops one recorded
            // Intent per call, so the also keeps the first non-null one before the wait ends.
            var started: Intent? = null
            MapsTestHost.waitUntil("the sync service") { shadowOf(app).nextStartedService?.also { started = it } != null }
            // The service is built from the captured Intent, since Robolectric does not run a
            // started service by itself.
            val controller = Robolectric.buildService(OfflineSyncService::class.java, started)
            val service = controller.get()
            var states: List<OfflineTask.TaskStatusInfo> = emptyList()
            // Binding and setting the listener come before create(), so the first task update is
            // already caught.
            val binder = service.onBind(started!!) as OfflineSyncService.SyncBinder
            binder.setListener(object : OfflineSyncService.SyncListener {
                override fun onProgress(message: String, progress: Int) {}
                // Each call replaces the list with the latest snapshot, so states always holds the
                // most recent task statuses.
                override fun onTasksChanged(tasks: List<OfflineTask.TaskStatusInfo>) { states = tasks }
                override fun onFinished() {}
                override fun onStarted() {}
            })
            // No startCommand follows: the wait below depends on create() alone getting the tasks
            // going.
            controller.create()

            // The tiles along the route come from the tile host (the stand-in's placeholder tiles).
            MapsTestHost.waitUntil("the download done") {
                // singleOrNull is null for zero or several tasks, so the wait holds only for
                // exactly one task that is Done with no failure.
                states.singleOrNull()?.let { it.state == OfflineTask.State.Done && it.failure == null } == true
            }
            val localId = states.single().localId
            // Kept for the route, with the tile host's bytes, at every zoom; none left to fetch.
            val zooms = app.contentResolver.query(TilesContract.contentUri, arrayOf(TilesContract.columnZ),
                "${TilesContract.columnKeep} > 0 AND LENGTH(${TilesContract.columnData}) > 0", null, null)!!.use { c -> c.iterator { it.getInt(0) }.toSet() }
            // More than ten distinct zooms shows the kept tiles span many zoom levels, not a
            // single one.
            assertTrue("tiles along the route at every zoom: $zooms", zooms.size > 10)
            // An empty dirty query means no tile is still waiting to be fetched.
            assertEquals(0, TileCache.queryDirty()!!.use { it.count })
            assertFalse(TrouteDao.findById(localId)!!.needsTilesDownloaded)
            // The download also favorites the route on the server, matched by its server id.
            assertTrue(server.store().list("favorites").any { it.get("favorited_object_id").asString == id })
        } finally {
            // Runs however the try block ends, so the server is stopped even after a failed
            // assertion.
            MapsTestHost.stop(server)
        }
    }
}
