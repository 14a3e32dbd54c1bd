/*
 * Applies the shared summary JSON format to UserSummary, building one from a segments map and
 * writing its map back.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.evdetor.mobile.lib.model.tracks.UserSummary

class UserSummaryTypeAdapter : UserSummaryTypeAdapterBase<UserSummary>() {
    override fun getSegments(summary: UserSummary) =
        summary.segments

    override fun make(segments: Map<Int, UserSummary.Segment>) =
        UserSummary(segments)
}
