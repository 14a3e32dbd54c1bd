/*
 * Holds one event as Gson reads it from JSON, keyed by the serialized names, plus display values
 * derived from the raw fields. photoUrl chooses a photo id and builds a Photo to get its medium
 * URL. displayDate formats the start and end once, on first access, and its delegate is transient
 * so Gson skips it.
 */
package com.evdetor.mobile.lib.model.events

import app.resources2.AppUtils
import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.troutes.Troute
import java.util.Date

class Event(
    @SerializedName("slug") val id: EventRemoteId?,
    @SerializedName("name") val name: String? = null,
    @SerializedName("desc") val desc: String? = null,
    @SerializedName("location") val location: String? = null,
    @SerializedName("routes") val routes: List<Troute>? = null,
    @SerializedName("is_participant") var isParticipant: Boolean? = null,
    @SerializedName("stub") val stub: Boolean = false,
    @SerializedName("starts_at") val startsAt: Date? = null,
    @SerializedName("starts_on") val startsOn: Date? = null,
    @SerializedName("ends_at") val endsAt: Date? = null,
    @SerializedName("ends_on") val endsOn: Date? = null,
    @SerializedName("all_day") val allDay: Boolean? = null,
    @SerializedName("highlighted_photo_id") val highlightedPhotoId: String? = null,
    @SerializedName("highlighted_photo_checksum") val highlightedPhotoChecksum: String? = null,
    @SerializedName("photo_ids") val photoIds: List<Int>? = null,
) {
    /**
     * The no-argument constructor lets Gson build the object with every default applied and the
     * lazy delegate set up.
     */
    constructor() : this(null)

    val photoUrl: String?
        get() {
            // The highlighted id wins, then the first entry of photoIds, else null; e.g.
            // highlightedPhotoId null and photoIds [42, 7] give "42", still paired with
            // highlightedPhotoChecksum.
            val photoId = highlightedPhotoId ?: this.photoIds?.firstOrNull()?.toString() ?: return null
            return Photo(
                photoId,
                this.highlightedPhotoChecksum
            ).mediumUrl
        }

    /**
     * Never null: a missing name falls back to the fixed text.
     */
    val safeName: String
        get() = name ?: "Event" // TODO: Localize

    // Make this lazy, so that it is generated the first time it needs to be referenced,
    // instead of before that.
    @delegate:Transient
    val displayDate: String by lazy {
        // When allDay is true the times are passed as null so only the dates are formatted; when
        // it is null or false the times are included. The result is cached, so later changes to
        // these fields would not show.
        if (allDay == true) {
            AppUtils.formatDateRange(startsOn, null, endsOn, null)
        } else {
            AppUtils.formatDateRange(startsOn, startsAt, endsOn, endsAt)
        }
    }
}
