/*
 * Second step of moving a route's start or end: routes between the new end point and a point on an
 * existing segment that the user long-presses. The routed segments are spliced into a preview of
 * the segment list; the editor's own segments stay unchanged until Done. A long press builds
 * JoinCandidates, then either routes the only candidate at once or lets the user pick one through
 * ChooseActionContext. The route callback matches the result to the segment and stores it as
 * appliedChange. Undo and redo move that replacement between appliedChange and redoChange, and
 * Done commits it as a ChangeSegmentsMutation.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.os.Handler
import android.view.View
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.jobs.net.troutes.NavigationRouteRequest
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.maps.planner.mutations.ChangeSegmentsMutation
import logging.Logger2
import app.maplayers.LatLngLayer
import nl.snp.mobile.R

// When joining or departing from a route, this context will route to the midpoint/endpoint
class SegmentRouteContext(host: PlannerHost, isStart: Boolean, end: LatLng) : ChangeEndContext(host, isStart) {
    companion object {
        /**
         * The routed end must land within this many meters of the join point, or the route is
         * rejected.
         */
        private const val MAX_SNAP_METERS = 10.0

    }

    /**
     * Means: replace count segments from startIndex with replacements, the same shape
     * ChangeSegmentsMutation takes.
     */
    class SegmentReplacement(val startIndex: Int, val count: Int, val replacements: List<EditSegment>)
    /**
     * A candidate is itself a context so ChooseActionContext can push the chosen one; adding it
     * starts the routing.
     */
    private inner class JoinCandidate(host: PlannerHost, val endPoint: LatLng, val joinPoint: LatLng, val segment: EditSegment) : PlannerContext(host) {
        override fun didAdd() {
            requestRoute(this)
            // this context only starts the routing, so it removes itself right away
            handler.post { host.removeContext(this) }
        }
    }

    override fun contextView(): View = routeLayout

    private val routeLayout: View by lazy {
                    super.contextView().also {
                        (if (isStart) R.string.planner_alter_start_2 else R.string.planner_alter_end_2).let { label ->
                            textView?.setText(label)
                        }
                        doneButton?.setText(R.string.done)
                    }
    }

    private val newEndPoint = end
    private val searchMarker = LatLngLayer("searchResult", null, R.drawable.marker_location_pin)
    /**
     * Created with the current thread's looper; used to defer the candidate's self-removal until
     * after its add has finished.
     */
    private val handler = Handler()
    private var appliedChange: SegmentReplacement? = null
    private var redoChange: SegmentReplacement? = null

    private fun matchRouteToSegment(route: NavigationRouteRequest, candidate: JoinCandidate) {
        // A route with no segments is ignored without any message.
        val segList = route.segments?.toMutableList() ?: return
        // For a start change the route runs new point → join point, so its last point must meet
        // the segment; for an end change, its first point must.
        val dist = (if (isStart) segList.last().lastPoint else segList.first().firstPoint).distanceTo(candidate.joinPoint)
        Logger2.d("Rerouted segment matchup dist: $dist m")

        if (dist > MAX_SNAP_METERS) {
            showError("Couldn't find route")
            return
        }

        var segments = host.editor.segments
        var segmentIndex = segments.indexOf(candidate.segment)

        // if we couldn't find the segment in the segments list
        if (segmentIndex < 0) {
            Logger2.i("Failed to find segment ${candidate.segment} in segment list!")
            showError("Couldn't find route")
            return
        }

        val split = candidate.segment.splitAt(candidate.joinPoint)
        // Example with segments [A, B, C], joining on B at index 1. For a start change, B's tail
        // is appended to the route and the index becomes 2. The replacement (0, 2) swaps out A and
        // B and keeps C. For an end change, B's head is prepended and (1, 2) swaps out B and C,
        // giving [A, head of B, route…].
        val replacement = if (isStart) {
            split.second?.let { segList += it }
            ++segmentIndex
            SegmentReplacement(0, segmentIndex, segList)
        } else {
            segList.add(0, split.first)
            SegmentReplacement(segmentIndex, segments.size - segmentIndex, segList)
        }

        applyReplacement(replacement)
    }

    //region Routing callbacks

    private fun handleRouteReady(job: RWAsyncJob, candidate: JoinCandidate) {
        host.hideProgress()
        matchRouteToSegment(job as NavigationRouteRequest, candidate)
    }

    private fun handleRouteError(job: RWAsyncJob) {
        host.hideProgress()
        // Falls back to an empty toast text when the job carries no error.
        showError(job.error ?: "")
    }

    private fun requestRoute(candidate: JoinCandidate) {
        host.showProgress()
        NavigationRouteRequest(
                points = if (isStart) listOf(candidate.endPoint, candidate.joinPoint)
                         else listOf(candidate.joinPoint, candidate.endPoint),
                routingType = host.editor.routingType,
                routeOptions = host.editor.newLineColor,
            ).setSuccessCallback { job -> handleRouteReady(job, candidate) }
             .setErrorCallback(::handleRouteError)
             .enqueue()
    }

    //endregion

    //region Mutation handling

    private fun applyReplacement(replacement: SegmentReplacement?) {
        appliedChange = replacement
        refreshSegments(true)
        host.refreshState()

        updateDoneButton()
    }

    private fun refreshSegments(fast: Boolean) {
        val segments = host.editor.segments
        // Passing fast = false ignores appliedChange and shows the editor's real segments.
        // Example: (0, 2) on [A, B, C] yields replacements + [C].
        var replaced = appliedChange.takeIf { fast }?.run { segments.take(startIndex) + this.replacements + segments.drop(startIndex + count) }

        // The old end marker's position doubles as the flag for whether its layer is on the map.
        // It is hidden while a preview is shown and restored when the preview is cleared.
        if (replaced != null && oldEndMarker.position != null) {
            host.map.removeLayer(oldEndMarker)
            oldEndMarker.position = null
        }
        // if we are clearing out the replacements, put back the end marker
        else if (replaced == null && oldEndMarker.position == null) {
            oldEndMarker.position = endPoint
            host.map.addLayer(oldEndMarker)
        }
        // Only the drawn layer gets the preview list; the editor model is untouched here.
        host.editorLayer.notifyChanged(replaced ?: segments, host.editor.pois)
    }

    override fun onDoneClicked() {
        appliedChange?.let {
            // The only place the editor's segments actually change.
            host.editor.addMutation(ChangeSegmentsMutation(it.startIndex, it.count, it.replacements))
            host.removeContext(this)
            // SpurFixContext.create may return null, in which case nothing follows.
            SpurFixContext.create(host, it.startIndex)?.let { ctx -> host.pushContext(ctx) }
        }
    }

    //endregion

    //region Map event handlers

    override fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean {
        // if we aren't already joining/departing from a route, join or depart from any route at the clicked point
        if (appliedChange != null) return true

        // we join at the start, depart from the end, but other than that this logic is the same
        val candidates = features
                .asSequence()
                .filter { m -> m.type == RWMap.FeatureType.PolyLine }
                .mapNotNull { m -> host.editorLayer.findFeatureLayer(m) as? EditSegment }
                .mapNotNull { seg ->  seg.closestPointAlong(location)?.let { (point, _) -> JoinCandidate(host, newEndPoint, point.pos, seg) } }
                .toList()

        // Candidates come only from polyline features that resolve to an EditSegment with a
        // closest point to the press.
        if (candidates.isNotEmpty()) {
            // A single candidate is routed at once; with several, the user chooses, and each
            // choice carries its distance along the segment.
            if (candidates.size == 1) {
                requestRoute(candidates.first())
            } else {
                val actionType = if (isStart) ActionChoice.Type.JOIN else ActionChoice.Type.DEPART
                val actions = candidates.map { ActionChoice(actionType, context = it, target = it.segment, distance = host.editor.distanceAt(it.segment, location)) }
                host.pushContext(ChooseActionContext(host, actions, location))
            }
        }

        // Long presses are always consumed, even when no segment was hit or a change is already
        // applied.
        return true
    }

    //endregion

    //region Context handling

    override fun onLocationNamed(name: String, location: LatLng) {
        super.onLocationNamed(name, location)
        searchMarker.position = location
    }

    override fun didAdd() {
        super.didAdd()
        oldEndMarker.position = endPoint
        newEndMarker.position = newEndPoint

        host.map.addLayer(searchMarker)
        // appliedChange is still null here, so the real segments are drawn with the old end marker
        // visible.
        refreshSegments(true)
    }

    override fun didRemove() {
        // Redraws the editor's real segments, which after Done include the committed mutation.
        refreshSegments(false)
        host.map.removeLayer(searchMarker)
        super.didRemove()
    }

    override fun isValid(): Boolean {
        return appliedChange != null
    }

    /**
     * Moves the applied replacement to redo and clears the preview; reports handled even when
     * nothing was applied.
     */
    override fun undo(): Boolean {
        appliedChange?.let {
            setRedoChange(it)
            applyReplacement(null)
        }
        return true
    }

    /**
     * Undo counts as consumed only while a replacement is previewed.
     */
    override fun consumesUndo(didConsume: Boolean): Boolean {
        return appliedChange != null
    }

    /**
     * Reapplies the pending replacement and clears it, so redo works once per undo.
     */
    override fun redo(): Boolean {
        redoChange?.let {
            applyReplacement(it)
            setRedoChange(null)
        }
        return true
    }

    private fun setRedoChange(redo: SegmentReplacement?) {
        redoChange = redo
        host.refreshState()
    }

    override fun consumesBackPress(didConsume: Boolean): Boolean {
        // Back press counts as consumed only while an undone replacement can still be redone.
        return redoChange != null
    }

    private fun showError(message: String) {
        host.showToast(message)
    }

    //endregion
}
