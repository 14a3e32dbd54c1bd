package app.route.save

import app.cache.troute.TrouteCacheFiles
import app.api.ServerRule
import app.planner.persist.RouteJsonExport
import app.storage.CachingList
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.jobs.net.troutes.NavigationRouteRequest
import com.evdetor.mobile.lib.model.planner.RoutingType
import com.evdetor.mobile.lib.model.tracks.UserSummary
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.maps.planner.models.RouteEditor
import com.evdetor.mobile.maps.planner.mutations.AddSegmentsMutation
import com.evdetor.mobile.maps.planner.mutations.ChangeStartPointMutation
import com.google.gson.stream.JsonWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.GZIPOutputStream

/**
 * J33: a planned route, written out as the planner's save writes it (RouteJsonExport, gzipped in the route's cache
 * file), is uploaded by RouteUploadJob (POST /routes/mobile_create.json) and stored on the server. The planner's host
 * and its editor delegate still wait on the core cycle, so the editor here keeps its lists in memory; the screen-level
 * test (save form, upload service) is in tests-pending/.
 */
@RunWith(RobolectricTestRunner::class)
class RouteSaverTest {
    @get:Rule val rule = ServerRule()

    private class MemoryDelegate : RouteEditor.RouteEditorDelegate {
        override fun saveEditor(editor: RouteEditor) {}
        override fun syncLayer(editor: RouteEditor) {}
        override fun runOnMain(func: () -> Unit) = func()
        override fun unionBounds(editor: RouteEditor, routeBounds: LatLngBounds) = routeBounds
        override fun userSummary(): UserSummary? = null
        override fun summaryLines(distance: Double, smallDistance: Double, duration: Double?) = emptyList<String>()
        override fun prefValue(pref: RouteEditor.EditorPref) = 0
        override fun <T : Any> createStore(prefix: String) = object : CachingList.ListBackend<T> {
            val items = ArrayList<T?>()
            override fun saveSize(size: Int) { while (items.size > size) items.removeAt(items.size - 1); while (items.size < size) items.add(null) }
            override fun saveItem(index: Int, item: T) { while (items.size <= index) items.add(null); items[index] = item }
            override fun loadItem(index: Int): T = items[index]!!
            override fun moveItem(fromIndex: Int, toIndex: Int) { while (items.size <= toIndex) items.add(null); items[toIndex] = items[fromIndex] }
            override fun readSize() = items.size
        }
    }

    @Test
    fun plannedRouteIsUploaded() {
        rule.signIn()
        val a = LatLng(45.52, -122.68)
        val routing = NavigationRouteRequest(listOf(a, LatLng(45.53, -122.66)), RoutingType.CYCLING, 0).apply { doWork() }
        val editor = RouteEditor()
        editor.delegate = MemoryDelegate()
        editor.begin()
        editor.addMutation(ChangeStartPointMutation(a))
        editor.addMutation(AddSegmentsMutation(routing.segments!!))
        editor.name = "Morning loop"
        editor.end()

        val troute = Troute(id = null, type = Troute.Type.LocalRoute, lId = TrouteLocalId.make("7"))
        val file = TrouteCacheFiles.fileFor(troute)
        file.parentFile?.mkdirs()
        OutputStreamWriter(GZIPOutputStream(FileOutputStream(file)), Charsets.UTF_8).use {
            JsonWriter(it).use { jw -> RouteJsonExport.writeRoute(editor, jw) }
        }

        val upload = RouteUploadJob(troute)
        upload.doWork()

        assertNull(upload.error)
        val stored = rule.server.store().list("routes").single()
        assertEquals("Morning loop", stored.get("name").asString)
        assertTrue("the route's track reached the server", stored.getAsJsonArray("track_points").size() > 2)
    }
}
