package com.evdetor.mobile.maps.planner.models

import android.app.Application
import app.storage.CachingList
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.lib.model.tracks.UserSummary
import com.evdetor.mobile.maps.planner.mutations.AddSegmentsMutation
import com.evdetor.mobile.maps.planner.mutations.ChangeStartPointMutation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J31: three points tapped in (start, then two routed legs), undo and redo walk the edit list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouteEditorUndoTest {
    private class MemoryBackend<T> : CachingList.ListBackend<T> {
        private val items = HashMap<Int, T>()
        private var size = 0
        override fun saveSize(size: Int) { this.size = size }
        override fun saveItem(index: Int, item: T) { items[index] = item }
        override fun loadItem(index: Int): T = items.getValue(index)
        override fun moveItem(fromIndex: Int, toIndex: Int) { items.remove(fromIndex)?.let { items[toIndex] = it } }
        override fun readSize() = size
    }

    private class TestDelegate : RouteEditor.RouteEditorDelegate {
        var syncs = 0
        override fun saveEditor(editor: RouteEditor) {}
        override fun syncLayer(editor: RouteEditor) { syncs++ }
        override fun runOnMain(func: () -> Unit) = func()
        override fun unionBounds(editor: RouteEditor, routeBounds: LatLngBounds) = routeBounds
        override fun userSummary(): UserSummary? = null
        override fun summaryLines(distance: Double, smallDistance: Double, duration: Double?) = listOf("$distance")
        override fun prefValue(pref: RouteEditor.EditorPref) = 0
        override fun <T : Any> createStore(prefix: String): CachingList.ListBackend<T> = MemoryBackend()
    }

    private val a = LatLng(45.0, -122.0)
    private val b = LatLng(45.001, -122.0)
    private val c = LatLng(45.002, -122.0)

    // A routed leg as the server returns it: two points, distance along the leg.
    private fun leg(from: LatLng, to: LatLng) =
        EditSegment(listOf(RoutePoint(from, 0.0, 10.0), RoutePoint(to, from.distanceTo(to), 10.0)), emptyList(), 0)

    @Test
    fun addThreePointsThenUndoAndRedo() {
        val delegate = TestDelegate()
        val editor = RouteEditor()
        editor.delegate = delegate
        editor.useSurfaceTypes = false

        editor.addMutation(ChangeStartPointMutation(a))
        editor.addMutation(AddSegmentsMutation(listOf(leg(a, b))))
        editor.addMutation(AddSegmentsMutation(listOf(leg(b, c))))
        assertEquals(2, editor.segments.size)
        assertEquals(c, editor.segments.last().lastPoint)
        assertTrue(editor.canUndo)
        assertFalse(editor.canRedo)
        assertTrue(delegate.syncs > 0)

        editor.undo()
        assertEquals(1, editor.segments.size)
        assertEquals(b, editor.segments.last().lastPoint)
        assertTrue(editor.canRedo)

        editor.redo()
        assertEquals(2, editor.segments.size)
        assertEquals(c, editor.segments.last().lastPoint)

        // A new edit after an undo drops the redo tail.
        editor.undo()
        editor.addMutation(AddSegmentsMutation(listOf(leg(b, a))))
        assertFalse(editor.canRedo)
        assertEquals(a, editor.segments.last().lastPoint)

        editor.undo(); editor.undo(); editor.undo()
        assertEquals(0, editor.segments.size)
        assertNull(editor.startPoint)
        assertFalse(editor.canUndo)
    }
}
