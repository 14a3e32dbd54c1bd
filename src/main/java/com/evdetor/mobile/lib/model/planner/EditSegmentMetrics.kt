/*
 * Holds a segment's summary figures, fixed at construction: elevation gain and loss, grade
 * segments, and the bounds and elevation and grade ranges, each read once from the builder and
 * accumulators passed in.
 */
package com.evdetor.mobile.lib.model.planner

import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.planner.util.MinMaxAccumulator
import com.evdetor.mobile.lib.model.tracks.GradeSegment

internal class EditSegmentMetrics(
    val eleGain: Double,
    val eleLoss: Double,
    eleMinMaxAccumulator: MinMaxAccumulator<Double>,
    gradeMinMaxAccumulator: MinMaxAccumulator<Double>,
    boundsBuilder: LatLngBounds.Builder,
    val gradeSegments: ArrayList<GradeSegment>,
) {
    val bounds = boundsBuilder.build()
    /**
     * A null result from getMinMax becomes 0.0 to 0.0, so callers always receive a non-null pair.
     */
    val eleMinMax = eleMinMaxAccumulator.getMinMax() ?: (0.0 to 0.0)
    val gradeMinMax = gradeMinMaxAccumulator.getMinMax() ?: (0.0 to 0.0)
}
