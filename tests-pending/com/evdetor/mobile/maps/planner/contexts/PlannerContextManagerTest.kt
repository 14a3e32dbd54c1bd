package com.evdetor.mobile.maps.planner.contexts

import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.MapsTestHost
import app.maps.prefs.CameraMove
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J31: two long presses on the planner's map give a start point and a routed segment (/mrp_route); undo takes it back. */
@RunWith(RobolectricTestRunner::class)
class PlannerContextManagerTest {
    @Test
    fun longPressesPlanARoutedSegmentAndUndoRemovesIt() {
        val server = MapsTestHost.startSignedIn()
        try {
            val activity = Robolectric.buildActivity(RoutePlanningActivity::class.java).setup().get()
            MapsTestHost.waitUntil("the planner") { RoutePlanningActivity.getContextManager(activity) != null }
            val manager = RoutePlanningActivity.getContextManager(activity)!!
            RoutePlanningActivity.getMapModel(activity).cameraCommands.trySend(CameraMove(LatLng(45.52, -122.68), 14.0, false))
            val mapView = MapsTestHost.mapView(activity.window.decorView)
            MapsTestHost.waitUntil("the map laid out") { mapView.width > 0 && manager.map.getCurrentZoom() == 14.0 }

            val (ax, ay) = mapView.width * 0.3f to mapView.height * 0.3f
            val (bx, by) = mapView.width * 0.7f to mapView.height * 0.6f
            val a = manager.map.screenToLatLng(ax, ay)
            val b = manager.map.screenToLatLng(bx, by)

            MapsTestHost.longPress(mapView, ax, ay)
            MapsTestHost.waitUntil("the start point") { manager.editor.startPoint != null }
            MapsTestHost.longPress(mapView, bx, by)
            MapsTestHost.waitUntil("the routed segment") { manager.editor.segments.size == 1 }

            val points = manager.editor.segments[0].points
            assertTrue("the route follows the server's line, not just its ends", points.size > 2)
            assertEquals(a.latitude, points.first().pos.latitude, 1e-4)
            assertEquals(b.longitude, points.last().pos.longitude, 1e-4)

            activity.findViewById<android.view.View>(R.id.v_button_undo).performClick()
            MapsTestHost.waitUntil("the undo") { manager.editor.segments.isEmpty() }
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
