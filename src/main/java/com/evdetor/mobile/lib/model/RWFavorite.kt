/*
 * Maps a favorite from JSON through Gson, accepting either favorited_ or associated_ field names.
 * Equality and hashing use only the object type and id and ignore the favorite's own id.
 */
package com.evdetor.mobile.lib.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

data class RWFavorite(
    @SerializedName(value = "favorited_object_type", alternate = ["associated_object_type"]) var objectType: String?,
    @SerializedName(value = "favorited_object_id", alternate = ["associated_object_id"]) var objectId: String?,
    @SerializedName( "id") var id: String? = null
) {
    constructor() : this(null, null, null)

    /**
     * Lowercases the type and keeps only letters and digits, so "Trip_Plan" becomes "tripplan".
     */
    val normalized: RWFavorite get() {
        return copy(objectType = objectType?.let { normalizeType(it) })
    }

    /**
     * The type is compared exactly as stored, so "Trip" and "trip" are unequal unless both sides
     * are normalized first.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? RWFavorite)?.let { it.objectId == objectId && it.objectType == objectType } ?: false
    }

    override fun hashCode(): Int {
        // A null field hashes to 0.
        var result = objectId.hashCode()
        result = 31 * result + objectType.hashCode()
        return result
    }

    companion object {
        fun normalizeType(type: String): String {
            return type.lowercase(Locale.US).filter { it.isLetterOrDigit() }
        }
    }
}
