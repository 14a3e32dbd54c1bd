/*
 * Describes a goal as read by Gson from snake_case fields, with every field optional. The
 * formatted date range is computed once on first read, and the share link is rebuilt on each read
 * from the server address, the id and an optional privacy code.
 */
package com.evdetor.mobile.lib.model.goals

import android.net.Uri
import app.resources2.AppUtils
import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.lib.model.users.RWUser
import java.util.Date
import java.util.Locale

class Goal (
    @SerializedName("id") val id: GoalRemoteId? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("user") val user: RWUser? = null,
    @SerializedName("visibility") val visibility: Int? = null,
    @SerializedName("privacy_code") val privacyCode: String? = null,
    @SerializedName("icon") val iconUrl: String? = null,
    @SerializedName("summary") val summary: String? = null,
    @SerializedName("starts_on") val startsOn: Date? = null,
    @SerializedName("ends_on") val endsOn: Date? = null,
    @SerializedName("created_at") val createdAt: Date? = null,
    @SerializedName("updated_at") val updatedAt: Date? = null,
    @SerializedName("goal_type") val goalType: String? = null
) {
    /**
     * Putting Transient on the delegate keeps Gson from serializing the lazy holder.
     */
    @delegate:Transient
    val displayDate: String by lazy {
        AppUtils.formatDateRange(startsOn, null, endsOn, null)
    }

    val shareURL: Uri
        get() {
            val server = AppUtils.getServerAddress()

            return Uri.Builder()
                .scheme(server.scheme)
                .authority(server.host)
                .path(String.format(Locale.US, "/goals/%1\$s", id))
                .apply {
                    // The privacy code is appended only when present, so a goal without one gets a
                    // link with no query string.
                    if(privacyCode != null) appendQueryParameter("privacy_code", privacyCode)
                }
                .build()
        }
}
