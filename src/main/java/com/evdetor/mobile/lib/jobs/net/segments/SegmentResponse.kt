/*
 * Response holding a raw segment together with a Segment wrapped around it.
 */
package com.evdetor.mobile.lib.jobs.net.segments

import androidx.annotation.Keep
import com.evdetor.mobile.lib.model.Segment

@Keep
@Suppress("MemberVisibilityCanBePrivate")
class SegmentResponse(val raw: Segment.Raw?) {
    /**
     * Null whenever raw is null.
     */
    val segment = raw?.let { Segment(it) }
}
