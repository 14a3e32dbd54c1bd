/*
 * Immutable holder for the data of one segment match; only duration, avgSpeed, rank and
 * personal_record may be null.
 */
package com.evdetor.mobile.lib.model.troutes

class TrouteSegmentMatch (
    val id: String,
    val segmentId: String,
    val segmentTitle: String,
    val parentId: String,
    val parentType: String,
    val eleGain: Double,
    val distance: Double,
    val grade: Double,
    val startIndex: Int,
    val endIndex: Int,
    val duration: Int?,
    val avgSpeed: Double?,
    val rank: Int?,
    val personal_record: String?,
)
