/*
 * Lets the user drag a crosshair anchor to reshape the route around the joint between segments
 * segmentIndex - 1 and segmentIndex. Once added, it watches the map's debounced idle state and,
 * each time the camera settles, routes from the previous segment's start through the anchor to the
 * next segment's end. Results become pending replacements drawn in the highlight layer. Confirm or
 * long press commits them through ChangeSegmentsMutation, removes this context and may push a
 * SpurFixContext. An increasing request id ensures only the latest response is applied.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.view.View
import logging.Logger2
import app.maplayers.EditSegmentLayer
import app.resources2.AppUtils
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.jobs.net.troutes.NavigationRouteRequest
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.maps.planner.mutations.ChangeSegmentsMutation
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import nl.snp.mobile.R

/**
 * Edit context shown when modifying the route
 */
@OptIn(FlowPreview::class)
internal class ModifyContext(
  private val segmentIndex: Int,
  host: PlannerHost
) : PlannerContext(host) {
  /**
   * Holds a segment as it was when the context was created; replacement stays null until a route
   * result arrives.
   */
  private class SegmentPair(
    val original: EditSegment,
    var replacement: EditSegment? = null
  )

  /**
   * Replacements take the original colors because requests are drawn in gray; with no replacements
   * nothing is mutated, but the context still closes.
   */
  private fun applyModification() {
    val replacements = listOfNotNull(prevSegment, nextSegment)
      .mapNotNull { it.replacement?.copy(color = it.original.color) }
      .takeIf { it.isNotEmpty() }

    if (replacements != null) {
      // E.g. segmentIndex 3 with both neighbours gives insertIndex 2, and two replacements
      // overwrite segments 2 and 3; with only a next segment at index 0, one replacement
      // overwrites segment 0.
      host.editor.addMutation(
        ChangeSegmentsMutation(
          start = insertIndex,
          removeCount = replacements.size,
          replacements = replacements
        )
      )
    }

    host.removeContext(this)

    /**
     * create returns null when there is no following segment or no spur is found, so nothing is
     * pushed then.
     */
    SpurFixContext.create(host, insertIndex)?.let { host.pushContext(it) }
  }

  /**
   * Null when segmentIndex is 0 or past the end of the list.
   */
  private val prevSegment: SegmentPair? =
    host.editor.segments.getOrNull(segmentIndex - 1)?.let { SegmentPair(it) }

  private val nextSegment: SegmentPair? =
    host.editor.segments.getOrNull(segmentIndex)?.let { SegmentPair(it) }

  private val insertIndex: Int = if (prevSegment != null) {
    segmentIndex - 1
  } else {
    segmentIndex
  }

  private var anchorPoint: LatLng =
    prevSegment?.original?.lastPoint
      ?: nextSegment?.original?.firstPoint // Handle inserting at start of route
      ?: LatLng(0.0, 0.0) // Somehow failing to find any segments...

  private val highlightLayer = EditSegmentLayer("add", null)
  private var collectJob: Job? = null
  /**
   * Incremented for every request and sent as startIndex, so responses carrying an older value are
   * recognised as stale.
   */
  private var requestId = 0

  val isModifiable = true
  val isEditable = true

  override fun consumesBackPress(consumed: Boolean) = false

  override fun consumesTouch() = false

  override fun onConfirm() {
    applyModification()
  }

  override fun onFeatureLongPress(
    map: RWMap,
    location: LatLng,
    features: Set<RWMap.MapFeature>
  ): Boolean {
    applyModification()
    return true
  }

  override fun didAdd() {
    super.didAdd()

    // Both are null only when the editor has no segment at either index.
    if (prevSegment == null && nextSegment == null) {
      host.showError("ModifyContext is only supported when there is at least one segment and index is valid")
      host.removeContext(this)
      return
    }

    host.setViewVisibility(R.id.v_crosshairs, View.VISIBLE)

    updateHighlight()

    host.map.addLayer(highlightLayer)
    host.map.panTo(anchorPoint)
    // Only a center that stays unchanged for 250 ms triggers a request, and null states are
    // skipped; willRemove cancels this job.
    collectJob = host.viewModel.idleState
      .debounce(250) // Avoid reroute spam while dragging around
      .mapNotNull { it?.position?.center?.let { p -> RWMap.toLatLng(p) } }
      .onEach { anchorPoint = it; requestRoute() }
      .launchIn(host.scope)

    host.showToastRes(R.string.planner_toast_move)
  }

  override fun willRemove() {
    super.willRemove()

    collectJob?.cancel()
    host.map.removeLayer(highlightLayer)
    host.setViewVisibility(R.id.v_crosshairs, View.GONE)
  }

  private fun requestRoute() {
    // Three points yield two segments when both neighbours exist; otherwise two points yield one.
    val points = listOfNotNull(
      prevSegment?.original?.firstPoint,
      anchorPoint,
      nextSegment?.original?.lastPoint
    )
    val reqId = ++requestId
    val req = NavigationRouteRequest(
      points,
      host.editor.routingType,
      routeOptions = lineColor,
      startIndex = reqId
    )
    req.setSuccessCallback { onRouteSuccess(points, it) }
    req.setErrorCallback(::onRouteFailure)
    req.enqueue()
  }

  private fun onRouteFailure(job: RWAsyncJob) {
    job as NavigationRouteRequest
    if (job.startIndex != requestId) {
      Logger2.info("error: Discarding stale NavigationRequest (${job.startIndex} != $requestId)")
      return
    }
    host.onJobError(job)
  }

  private fun onRouteSuccess(points: List<LatLng>, job: RWAsyncJob) {
    job as NavigationRouteRequest
    if (job.startIndex != requestId) {
      Logger2.info("success: Discarding stale NavigationRequest (${job.startIndex} != $requestId)")
      return
    }
    job.segments?.let { segments ->
      if (segments.size != points.size - 1) {
        Logger2.warn("Expected ${points.size - 1} results, got ${segments.size}")
        host.showError("Unexpected routing result")
      } else {
        // With a single neighbour, first and last are the same segment.
        prevSegment?.let { it.replacement = segments.first() }
        nextSegment?.let { it.replacement = segments.last() }
      }
    }

    // Also runs after a mismatch, redrawing the earlier replacements unchanged.
    updateHighlight()
  }

  private fun updateHighlight() {
    highlightLayer.setSegments(listOfNotNull(prevSegment?.replacement, nextSegment?.replacement))
  }

  companion object {
    private val lineColor = AppUtils.getColor(R.color.gray_75)
  }
}
