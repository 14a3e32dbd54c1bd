/*
 * Nullable mirror of Follow's fields, used to build a Follow with defaults filled in.
 */
package com.evdetor.mobile.lib.model

import java.util.Date

class FollowData {
    val id: String? = null
    val userId: String? = null
    val itemType: Follow.Type? = null
    val itemId: String? = null
    val level: Follow.Level? = null
    val createdAt: Date? = null
    val updatedAt: Date? = null
}
