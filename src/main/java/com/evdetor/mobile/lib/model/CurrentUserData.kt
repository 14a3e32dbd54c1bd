/*
 * Holds the current user's profile, settings and related collections as one mutable bag of fields
 * that extends UserData. Only deactivatedAt, deleteOn and subscription have explicit
 * SerializedName keys. The other fields depend on how the JSON mapper names them.
 */
package com.evdetor.mobile.lib.model

import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.lib.model.goals.GoalParticipant

/**
 * Every property is a var and defaults to null, so a partly filled instance is normal and each
 * field must be null-checked. unseenUpdates and slimFavorites are mutable collections, so they can
 * be changed in place.
 */
class CurrentUserData(
    var email: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var metricUnits: Boolean? = null,
    var lat: Float? = null,
    var lng: Float? = null,
    var displayName: String? = null,
    var emailOnMessage: Boolean? = null,
    var emailOnComment: Boolean? = null,
    var emailOnUpdate: Boolean? = null,
    var visibility: Int? = null,
    var weeksStartOn: Int? = null,
    var locale: String? = null,
    var authToken: String? = null,
    var isShadowUser: Boolean? = null,
    var privileges: Set<String>? = null,
    var preferences: UserPreferencesData? = null,
    var gear: List<Gear>? = null,
    var unseenUpdates: MutableList<UnseenUpdate>? = null,
    var pushApplications: List<PushApplication>? = null,
    var relevantGoalParticipants: List<GoalParticipant>? = null,
    var slimFavorites: MutableSet<RWFavorite>? = null,
    var needsPasswordReset: Boolean? = null,
    var eligibleForOnetimeTrial: Boolean? = null,
    var userSummary: UserSummaryData? = null,
    var heatmaps: List<UserHeatmap>? = null,

    @field:SerializedName("deactivated_at")
    var deactivatedAt: String? = null,
    @field:SerializedName("delete_on")
    var deleteOn: String? = null,

    @field:SerializedName("subscription")
    var subscription: SubscriptionData? = null,
) : UserData()
