package com.evdetor.mobile.lib.model

import com.evdetor.mobile.lib.model.tracks.UserSummary

class UserSummaryData(val segments: Map<Int, UserSummary.Segment>) {

    /**
     * 0.277778 is about 1/3.6, so 36 km/h gives about 10 m/s.
     */
    fun toUserSummary(): UserSummary {
        // Samples are capped at 120; speed is scaled from km/h to m/s
        val convertedSegments = segments.mapValues { UserSummary.Segment(it.value.samples.coerceAtMost(120), it.value.speed * 0.277778) }
        // Returns a mutable copy, so changes to it do not affect segments.
        return UserSummary(convertedSegments.toMutableMap())
    }
}
