/*
 * Describes a user's participation in a goal, with a status decoded from numeric strings and a
 * completion percentage read lazily from the free-form goal params.
 */
package com.evdetor.mobile.lib.model.goals

import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.lib.model.users.RWUser
import java.util.HashMap

class GoalParticipant(
    @SerializedName("id") val id: GoalParticipantRemoteId? = null,
    @SerializedName("user") val user: RWUser? = null,
    @SerializedName("goal") val goal: Goal? = null,
    @SerializedName("rank") val rank: Long? = null,
    @SerializedName("goal_params") val goalParams: HashMap<String, String>? = null,
    @SerializedName("status") val status: Status? = null
) {
    /**
     * isParticipant is false for invited and declined users and true for active, completed and
     * failed ones.
     */
    enum class Status(val isParticipant: Boolean) {
        @SerializedName("0") Invited(false),
        @SerializedName("1") Active(true),
        @SerializedName("2") Completed(true),
        @SerializedName("3") Failed(true),
        @SerializedName("4") Declined(false)
    }

    @delegate:Transient
    val percentage: Double by lazy {
        // A missing params map or percent key yields 0.0, while a non-numeric value throws
        // NumberFormatException on first read.
        goalParams?.get("percent")?.toDouble() ?: 0.0
    }
}
