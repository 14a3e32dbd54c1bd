/*
 * Folds a list of route segments into whole-route totals, computed once in the constructor and
 * never changed. Length, gain and loss are summed, while grade and elevation ranges and map bounds
 * are merged across segments. An empty list gives zero totals and bounds around the optional start
 * point. The time estimate comes from the optional summary, and is -1 when there is no summary or
 * no segments.
 */
package app.planner.persist

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.util.MinMaxAccumulator
import com.evdetor.mobile.lib.model.tracks.UserSummary
import logging.Logger2

class RouteMetrics(segments: List<EditSegment>, startPoint: LatLng? = null, summary: UserSummary? = null) {
    val eleGain: Double
    val eleLoss: Double
    val gradeMinMax: Pair<Double, Double>
    val elevationMinMax: Pair<Double, Double>
    val length: Double
    val bounds: LatLngBounds
    val estimate: Double

    init {
        val b = LatLngBounds.Builder()
        var l = 0.0
        var eG = 0.0
        var eL = 0.0
        val grade = MinMaxAccumulator<Double>()
        val ele = MinMaxAccumulator<Double>()
        var needsSmallPadding = false
        for (segment in segments) {
            l += segment.length
            eG += segment.eleGain
            eL += segment.eleLoss
            grade.add(segment.gradeMinMax)
            ele.add(segment.elevationMinMax)
            b.include(segment.bounds)
        }
        // With no segments, the bounds cover only the start point, so they are flagged for
        // padding.
        if (segments.isEmpty() && startPoint != null) {
            b.include(startPoint)
            needsSmallPadding = true
        }

        eleGain = eG
        eleLoss = eL
        // No segments means nothing was accumulated, so both ranges fall back to (0, 0).
        gradeMinMax = grade.getMinMax() ?: (0.0 to 0.0)
        elevationMinMax = ele.getMinMax() ?: (0.0 to 0.0)
        length = l
        // Bounds are grown only if well-formed: by 300 for a lone start point, otherwise by 0. If
        // grow returns null, the unpadded bounds are kept.
        bounds = b.build().let { if (it.isWellFormed()) it.grow(if (needsSmallPadding) 300.0 else 0.0) ?: it else it}
        Logger2.d("bounds " + bounds)

        estimate = if (summary != null && segments.isNotEmpty()) {
            // The estimate is based on all segments' grade segments joined in route order.
            summary.estimate(segments.flatMap { it.gradeSegments })
        } else {
            -1.0
        }
    }
}
