package com.evdetor.mobile.maps.planner.contexts

import logging.Logger2
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.jobs.net.troutes.NavigationRouteRequest
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.RoutingType
import com.evdetor.mobile.maps.planner.mutations.ReplaceSegmentsMutation
import nl.snp.mobile.R

/**
 * Edit context that reroutes two adjacent segments to remove a spur between them.
 */
internal class SpurFixContext(
  host: PlannerHost,
  /**
   * The index of the first of the segments in question.
   */
  private val segmentIndex: Int,
  /**
   * The length of the spur to be cut out.
   */
  private val spurLength: Double
) : DeferredAddContext(host) {
  /**
   * Constructor indexes directly and throws if segmentIndex + 1 is out of range, so build through
   * create(), which checks both indices first.
   */
  private val firstSegment: EditSegment = host.editor.segments[segmentIndex]
  private val secondSegment: EditSegment = host.editor.segments[segmentIndex + 1]

  companion object {
    /**
     * Tries to create a SpurFixContext.
     *
     * Returns null if a spur fix isn't required.
     */
    fun create(host: PlannerHost, segmentIndex: Int): SpurFixContext? {
      val firstSegment = host.editor.segments.getOrNull(segmentIndex) ?: return null
      val secondSegment = host.editor.segments.getOrNull(segmentIndex + 1) ?: return null
      // Segments routed as straight lines are left alone
      if (firstSegment.routingType == RoutingType.LINES || secondSegment.routingType == RoutingType.LINES) return null

      // A null spur length means no spur, so no context is created.
      firstSegment.findSpurLength(secondSegment)?.let { spurLength ->
        return SpurFixContext(host, segmentIndex, spurLength)
      } ?: return null
    }

    private fun buildReroutePoints(first: EditSegment, second: EditSegment, amount: Double): List<LatLng> {
      // Rewind beyond the spur
      val rewindMeters = 10.0

      // Used only in the log message below.
      val rewindLength = amount - rewindMeters

      // Example: a 500 m first segment with a 40 m spur rewinds to 450 m along it. Clamped to 0
      // when the spur plus 10 m exceeds the segment length.
      val rewindValue = first.length - amount - rewindMeters
      val rewindPoint = first.interpolatedAt(rewindValue.coerceAtLeast(0.0))
      Logger2.info("spurReroutePoints: Rewinding $rewindLength to $rewindPoint")

      // Three points produce two routed segments, which applyReroutedPath requires.
      return listOf(first.firstPoint, rewindPoint.pos, second.lastPoint)
    }
  }

  /**
   * Counts requests made. The first one sets it to 1, and the check below allows a rerun up to
   * depth 2, so at most three requests are sent.
   */
  private var spurDepth = 0

  private fun onRouteSuccess(job: RWAsyncJob) {
    (job as NavigationRouteRequest).segments?.let { applyReroutedPath(it) }
  }

  /**
   * On failure the segments stay unchanged and the add still completes.
   */
  private fun onRouteFailure(job: RWAsyncJob) {
    host.onJobError(job)
    attemptAdd()
  }

  private fun requestSpurFix(reroutePoints: List<LatLng>) {
    Logger2.info("Requesting spur fix route")
    spurDepth++
    val req = NavigationRouteRequest(
      points = reroutePoints,
      routingType = firstSegment.routingType,
      routeOptions = firstSegment.color
    )
    req.setSuccessCallback(::onRouteSuccess)
    req.setErrorCallback(::onRouteFailure)
    req.enqueue()
  }

  private fun applyReroutedPath(segments: List<EditSegment>) {
    Logger2.info("Got rerouted path")
    // Returns without mutating anything, but still completes the add.
    if (segments.size != 2) {
      host.showError("Expected 2 results, got ${segments.size}")
      attemptAdd()
      return
    }

    val newFirst = segments[0]
    // The request used the first segment's colour for both results, so restore the second's own
    // colour.
    val newSecond = segments[1].copy(color = secondSegment.color)

    // Avoid re-rerouting ad infinitum
    val spurLength: Double? =
      if (spurDepth <= 2) newFirst.findSpurLength(newSecond)
      else null
    if (spurLength != null) {
      Logger2.info("Fixing secondary spur (depth $spurDepth)")
      val reroutePoints = buildReroutePoints(newFirst, newSecond, spurLength)
      requestSpurFix(reroutePoints)
    } else {
      // Replaces the original pair at segmentIndex and segmentIndex + 1.
      host.editor.addMutation(
        ReplaceSegmentsMutation(
          index = segmentIndex,
          segments = listOf(newFirst, newSecond),
        )
      )
      host.showToastRes(R.string.planner_toast_spur_corrected)
      attemptAdd()
    }
  }

  /**
   * Returning false defers the add until a reroute result or failure calls attemptAdd.
   */
  override fun shouldPostAdd(): Boolean {
    // Wait for a correction to be made
    val reroutePoints = buildReroutePoints(firstSegment, secondSegment, spurLength)
    requestSpurFix(reroutePoints)
    return false
  }
}
