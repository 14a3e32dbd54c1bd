/*
 * Applies the shared summary JSON format to UserSummaryData, reading its segments map keyed by
 * integer id and writing that map back.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.evdetor.mobile.lib.model.UserSummaryData
import com.evdetor.mobile.lib.model.tracks.UserSummary

class UserSummaryDataTypeAdapter : UserSummaryTypeAdapterBase<UserSummaryData>() {
    override fun getSegments(summary: UserSummaryData) =
        summary.segments

    override fun make(segments: Map<Int, UserSummary.Segment>) =
        UserSummaryData(segments)
}
