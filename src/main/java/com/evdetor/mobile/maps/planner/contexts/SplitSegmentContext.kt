/*
 * Splits a chosen segment at the pressed location when DeferredAddContext calls shouldPostAdd. It
 * pans the map there, adds a split mutation and makes a ModifyContext the parent. It returns true
 * whether or not the segment was found.
 */
package com.evdetor.mobile.maps.planner.contexts

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.maps.planner.mutations.SplitSegmentMutation
import logging.Logger2

class SplitSegmentContext(
    private val segment: EditSegment,
    private val location: LatLng,
    host: PlannerHost
) : DeferredAddContext(host) {
    override fun shouldPostAdd(): Boolean {
        // The lookup can miss if the segment list changed after the press; then only an error is
        // shown.
        val segIndex = host.editor.segments.indexOf(segment)
        if (segIndex >= 0) {
            host.map.panTo(location)

            host.editor.addMutation(SplitSegmentMutation(segIndex, location))
            // Example: splitting segment 2 hands editing to index 3.
            setParentContext(ModifyContext(segIndex + 1, host))
        } else {
            Logger2.warn("Couldn't find segment with hash ${segment.hashCode()} at ${location.longitude}, ${location.latitude} in editor list")
            host.showError("Couldn't find segment to split")
        }

        return true
    }
}
