package app.planner

import actionhost.ActionHost
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.jobs.net.troutes.NavigationRouteRequest
import com.evdetor.mobile.lib.model.planner.EditSegment

/**
 * Routes the planned route backwards: each segment, last first, from its end to its start, with
 * its own routing type and colour. The result holds as many segments as were given, in the order
 * of the way back.
 */
class ReverseRouteAction(host: ActionHost, private val segments: List<EditSegment>) : Action(host) {
    /**
     * The reversed segments, together with the requests that routed them.
     */
    class SegmentsResult(action: Action, val segments: List<EditSegment>, requests: List<RWAsyncJob>) :
        HandleResult.StartJobs(action, requests)

    override val handler: (suspend () -> HandleResult?) = ::perform

    private suspend fun perform(): HandleResult {
        val requests = ArrayList<RWAsyncJob>()
        val reversed = ArrayList<EditSegment>()
        for (segment in segments.asReversed()) {
            val request = NavigationRouteRequest(listOf(segment.lastPoint, segment.firstPoint), segment.routingType, segment.color)
            requests.add(request)
            request.doWork()
            val routed = request.segments?.firstOrNull()
            if (!request.hasNoError() || routed == null) {
                return HandleResult.StartJobs(this, requests)
            }
            reversed.add(routed)
        }
        return SegmentsResult(this, reversed, requests)
    }
}
