package com.evdetor.mobile.lib.model.tracks

class GradeSegment (
        val grade: Int,
        val start: Double,
        val end: Double
) {
    // Estimated time to ride this grade segment
    var estimatedTime: Double = 0.0

    /**
     * Uses end - start as the length; estimatedTime stays 0.0 until this runs.
     */
    fun estimateTime(profile: UserSummary) {
        estimatedTime = profile.estimate(grade, end - start)
    }

    // estimated time after this grade segment
    var estimatedTail: Double = 0.0
}
