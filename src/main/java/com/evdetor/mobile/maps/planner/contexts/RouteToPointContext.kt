/*
 * Routes from the device's current location to a chosen point as a context whose addition waits
 * for the route request. It pans to the point, moves the route start to the current location, and
 * then requests a two-point navigation route.
 */
package com.evdetor.mobile.maps.planner.contexts

import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.jobs.net.troutes.NavigationRouteRequest
import com.evdetor.mobile.maps.planner.mutations.AddSegmentsMutation
import com.evdetor.mobile.maps.planner.mutations.ChangeStartPointMutation

class RouteToPointContext(
    host: PlannerHost,
    private val location: LatLng,
): DeferredAddContext(host)
{
    override fun shouldPostAdd(): Boolean {
        host.map.panTo(location)

        val startAt =  RWApp.getApp().getCurrentLatLng()

        host.editor.addMutation(ChangeStartPointMutation(startAt))

        NavigationRouteRequest(
            listOf(startAt, location),
            host.editor.routingType,
            host.editor.newLineColor,
        ).setSuccessCallback { job: RWAsyncJob ->
            (job as NavigationRouteRequest).segments?.firstOrNull()?.let {
                host.editor.addMutation(AddSegmentsMutation(listOf(it)))
                // After the new segment is appended last, size - 2 points at the segment before
                // it; with three segments that is index 1. This index feeds a SpurFixContext,
                // which is then set as the parent context.
                val spurEnd = host.editor.segments.size - 2
                val spur = SpurFixContext.create(host, spurEnd)
                setParentContext(spur)
            }
            // Runs even when no segment came back, and the error path also calls it, so the add is
            // attempted whatever the outcome.
            attemptAdd()

        }.setErrorCallback { job: RWAsyncJob ->
            host.startJob(job)
            attemptAdd()
        }.enqueue()

        return false
    }
}
