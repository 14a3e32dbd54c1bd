/*
 * Response holding a segment's matches as a mutable, possibly null list.
 */
package com.evdetor.mobile.lib.jobs.net.segments

import androidx.annotation.Keep
import com.evdetor.mobile.lib.model.SegmentMatch

@Keep
class SegmentMatchesResponse(val segment_matches: MutableList<SegmentMatch>?)
