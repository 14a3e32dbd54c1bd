/*
 * Declares the read-only profile fields that UserData implements, letting callers read them
 * through this type without setters.
 */
package com.evdetor.mobile.lib.model

import java.util.Date

interface UserDataCommon {
    val id: String?
    val description: String?
    val interests: String?
    val locality: String?
    val administrativeArea: String?
    val accountLevel: Int?
    val name: String?
    val highlightedPhotoId: String?
    val highlightedPhotoChecksum: String?
    val photos: List<Photo>?
    val createdAt: Date?
    val follower: Follow?
    val following: Follow?
    val clubId: String?
}
