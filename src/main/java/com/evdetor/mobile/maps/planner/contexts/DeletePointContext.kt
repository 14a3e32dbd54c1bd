package com.evdetor.mobile.maps.planner.contexts

import app.maplayers.ControlPoint
import app.route.save.SegmentMergeJob
import com.evdetor.mobile.maps.planner.mutations.ChangeSegmentsMutation
import com.evdetor.mobile.maps.planner.mutations.ChangeStartPointMutation
import logging.Logger2

class DeletePointContext(
    host: PlannerHost,
    private val point: ControlPoint
) : DeferredAddContext(host) {
    override fun shouldPostAdd(): Boolean {
        val nextSegment = point.nextSegment
        val prevSegment = point.prevSegment

        // nextIndex holds the index of prevSegment and prevIndex the index of nextSegment; a
        // missing segment gives null.
        val nextIndex = prevSegment?.let { host.editor.segments.indexOf(it) }?.takeIf { it >= 0 }
        val prevIndex = nextSegment?.let { host.editor.segments.indexOf(it) }?.takeIf { it >= 0 }

        // if the segment was in the route, but isn't any more, then everything is awful and let's just stop
        if ((nextSegment != null && prevIndex == null) || (prevSegment != null && nextIndex == null)) {
            throw RuntimeException("Invalid next/prev in DeletePointContext")
        }

        if (prevIndex == null && nextIndex == null) {
            // the point isn't linked to any segment; only the start point of an empty route can be removed
            if (host.editor.segments.size == 0) {
                Logger2.info("Removing start point")
                host.editor.addMutation(ChangeStartPointMutation(start = null))
            } else {
                Logger2.warn("Tried to delete unlinked control that's not the start ")
            }

            // Returning true lets the add proceed at once.
            return true
        }

        if (prevIndex != null && nextIndex != null) {
            // there are segments to merge
            val startIndex = nextIndex
            SegmentMergeJob(listOf(prevSegment, nextSegment))
                .setSuccessCallback { job ->
                    (job as SegmentMergeJob).merged?.let { merged ->
                        host.editor.addMutation(ChangeSegmentsMutation(startIndex, 2, listOf(merged)))
                    }
                    // attemptAdd runs after success or failure, so the deferred add always
                    // resumes.
                    attemptAdd()
                }
                .setErrorCallback {
                    host.onJobError(it)
                    attemptAdd()
                }
                .enqueue()

            // False defers the add until the asynchronous merge finishes.
            return false
        } else {
            // there's only one segment to remove
            (nextIndex ?: prevIndex)?.let { index ->
                host.editor.addMutation(ChangeSegmentsMutation.removeSegments(index, 1))
            } ?: run {
                // this shouldn't actually be possible. if there was a prev or next index then we'd end up above
                Logger2.warn("Couldn't find valid adjacent segment index for point at ${point.latLng}")
                host.showError("Couldn't merge segments")
            }

            return true
        }
    }
}
