package com.evdetor.mobile.maps.planner.contexts

import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.jobs.net.troutes.NavigationRouteRequest
import com.evdetor.mobile.maps.planner.mutations.AddSegmentsMutation
import com.evdetor.mobile.maps.planner.mutations.ChangeStartPointMutation

/**
 * Edit context shown when appending a point to the current route
 */
internal class AppendPointContext(
  host: PlannerHost,
  /**
   * The point to be added
   */
  private val location: LatLng
) : DeferredAddContext(host) {
  override fun shouldPostAdd(): Boolean {
    // Try to create a contiguous segment from the last point to the newly added point
    host.map.panTo(location)

    // Ends of the last segment, or the start point when the route has no segments yet.
    val lastPoint = with(host.editor) {
      segments.lastOrNull()?.lastPoint ?: startPoint
    }

    // Null only when neither exists, so this tap becomes the start point.
    return if (lastPoint != null) {
      val points = listOf(lastPoint, location)

      val req = NavigationRouteRequest(
        points = points,
        routingType = host.editor.routingType,
        routeOptions = host.editor.newLineColor
      )
      req.setSuccessCallback(::onRouteSuccess)
      req.setErrorCallback(::onRouteFailure)
      req.enqueue()

      // Deferred: both callbacks call attemptAdd once routing finishes.
      false
    } else {
      // Create starting point and we're done
      host.editor.addMutation(ChangeStartPointMutation(location))
      true
    }
  }

  /**
   * Two points route as one segment, so only the first result is used.
   */
  private fun onRouteSuccess(job: RWAsyncJob) {
    (job as NavigationRouteRequest).segments
      ?.firstOrNull()
      ?.let { segment ->
        host.editor.addMutation(AddSegmentsMutation(segments = listOf(segment)))

        // Check for spur, and replace the sub-segments accordingly
        val prevIndex = host.editor.segments.size - 2
        // After the append, size - 2 is the segment before the new one. With a single segment it
        // is -1, so create returns null and no spur fix runs.
        setParentContext(SpurFixContext.create(host, prevIndex))
      }

    // Called even when the request returned no segments.
    attemptAdd()
  }

  private fun onRouteFailure(job: RWAsyncJob) {
    host.onJobError(job)
    attemptAdd()
  }
}
