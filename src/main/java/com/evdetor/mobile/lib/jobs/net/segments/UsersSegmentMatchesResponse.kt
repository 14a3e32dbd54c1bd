/*
 * Response holding a user's segment matches, possibly null.
 */
package com.evdetor.mobile.lib.jobs.net.segments

import androidx.annotation.Keep
import com.evdetor.mobile.lib.model.SegmentMatch

@Keep
class UsersSegmentMatchesResponse(val matches: List<SegmentMatch>?)
