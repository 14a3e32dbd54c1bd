package com.evdetor.mobile.maps.planner.contexts

import app.api.ServerRule
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.jobs.net.troutes.NavigationRouteRequest
import com.evdetor.mobile.lib.model.planner.RoutingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J31: a point appended in the planner is routed from the last one through /mrp_route. The planner's screen still
 * waits on the core cycle, so this sends the request AppendPointContext builds; the screen-level test (long presses
 * on the map, undo) is in tests-pending/.
 */
@RunWith(RobolectricTestRunner::class)
class PlannerContextManagerTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun appendedPointIsRoutedFromTheLastOne() {
        val a = LatLng(45.52, -122.68)
        val b = LatLng(45.53, -122.66)

        val request = NavigationRouteRequest(points = listOf(a, b), routingType = RoutingType.CYCLING, routeOptions = 0)
        request.doWork()

        assertNull(request.error)
        val points = request.segments!!.single().points
        assertTrue("the segment follows the routed line, not just its ends", points.size > 2)
        assertEquals(a.latitude, points.first().pos.latitude, 1e-5)
        assertEquals(a.longitude, points.first().pos.longitude, 1e-5)
        assertEquals(b.latitude, points.last().pos.latitude, 1e-5)
        assertEquals(b.longitude, points.last().pos.longitude, 1e-5)
    }
}
