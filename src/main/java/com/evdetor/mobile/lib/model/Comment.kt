/*
 * Holds one comment read through Gson, mapping JSON keys such as created_at and parent_type_id
 * onto camelCase fields.
 */
package com.evdetor.mobile.lib.model

import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.lib.model.users.RWUser
import java.util.Date

/**
 * Every property is a nullable read-only val, so absent keys simply stay null.
 */
class Comment(
    @field:SerializedName("id") val id: String? = null,
    @field:SerializedName("comment") val comment: String? = null,
    @field:SerializedName("user") val user: RWUser? = null,
    @field:SerializedName("created_at") val createdAt: Date? = null,
    @field:SerializedName("modified_at") val modifiedAt: Date? = null,
    @field:SerializedName("parent_id") val parentId: String? = null,
    @field:SerializedName("parent_type_id") val parentTypeId: String? = null
)
