/*
 * Holds user settings for units, notifications, default privacy and default gear; every field
 * starts null, so unset stays distinct from false.
 */
package com.evdetor.mobile.lib.model

class UserPreferencesData(
        var metricUnits: Boolean? = null,
        var receiveSegmentNotifications: Boolean? = null,
        var pushOnComment: Boolean? = null,
        var pushOnSegment: Boolean? = null,
        var defaultPrivacyTrip: String? = null,
        var defaultPrivacyRoute: String? = null,
        var defaultGearId: String? = null)
