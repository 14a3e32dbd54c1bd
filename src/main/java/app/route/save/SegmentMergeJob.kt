/*
 * Joins edit segments from left to right into one and stores the result in merged. An empty list
 * leaves merged null and sets an error instead.
 */
package app.route.save

import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.model.planner.EditSegment

class SegmentMergeJob(private val segments: List<EditSegment>) : RWAsyncJob() {
    var merged: EditSegment? = null
        private set

    override fun doWork() {
        if (segments.isNotEmpty()) {
            merged = segments.reduce {
                acc: EditSegment, segment: EditSegment -> acc.join(segment)
            }
        } else {
            error = "Can't merge less than one segment"
        }
    }

}
