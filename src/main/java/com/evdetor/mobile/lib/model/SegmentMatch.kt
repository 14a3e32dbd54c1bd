/*
 * Holds one match of a ride against a segment, with every field optional. Getters turn missing
 * values into empty strings or zero, or into values from the attached metrics. Matches order by
 * duration, with creation date breaking ties, so sorting puts the fastest effort first.
 */
package com.evdetor.mobile.lib.model

import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.model.tracks.Metrics
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.evdetor.mobile.lib.model.users.RWUser
import java.util.Date

class SegmentMatch(
    private var id: String?,
    private var rank: Int? = null,
    private var name: String? = null,
    private var slug: String? = null,
    private var efforts: Int? = null,
    private var duration: Long? = null,
    private var averageSpeed: Double? = null,
    private var departedAt: Date? = null,
    private var created_at: Date? = null,
    private var userAsJsonBig: RWUser? = null,
    private var rootParentId: TrouteRemoteId? = null,
    private var metrics: Metrics? = null
) : Comparable<SegmentMatch> {
    /**
     * Every field is left null, so all getters return their defaults.
     */
    constructor() : this(null)

    /**
     * Formatted once from getDuration on first access, so it follows the same fallback chain.
     */
    val finalTime: String by lazy {
        RWConvertBase.getDuration(getDuration(), false, false, false)
    }

    // Shorter duration first, then by creation date
    override fun compareTo(other: SegmentMatch): Int =
        getDuration().compareTo(other.getDuration()).takeIf { it != 0 }
            ?: other.created_at?.let { created_at?.compareTo(it) }
            ?: 0

    fun getAverageSpeed(): Double = averageSpeed ?: metrics?.speed?.avg ?: 0.0

    fun getDepartedAt(): Date? = departedAt

    /**
     * Falls back to the metrics duration, then 0, so a match with neither compares as 0 against
     * 120 and sorts first. On equal durations, compareTo returns 0 if either created date is
     * missing.
     */
    fun getDuration(): Long = duration ?: metrics?.duration ?: 0

    fun getEfforts(): Int = efforts ?: 0

    /**
     * A missing id comes back as an empty string, indistinguishable from a blank one.
     */
    fun getId(): String = id ?: ""

    fun getName(): String = name ?: ""

    fun getRank(): Int? = rank

    fun getSlug(): String = slug ?: ""

    fun getThumbnailUrl(): String = Segment.thumbnailUrl(getSlug())

    fun getTripId(): TrouteRemoteId? = rootParentId

    fun getUser(): RWUser? = userAsJsonBig

    fun getUserThumbnailUrl(): String? = getUser()?.photoUrl
}
