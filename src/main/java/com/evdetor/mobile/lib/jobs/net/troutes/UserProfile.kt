/*
 * Holds editable user-profile fields and turns the non-null ones into a map from API field names
 * to values for a form request.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import android.net.Uri

/**
 * photoUri is private and is not among the properties that toFormFields lists, so it never appears
 * in the map.
 */
class UserProfile(
        var displayName: String? = null,
        var firstName: String? = null,
        var lastName: String? = null,
        var email: String? = null,
        var description: String? = null,
        var interests: String? = null,
        var password: String? = null,
        var password_confirmation: String? = null,
        private var photoUri: Uri? = null
) {

    // Property names double as the API field names
    fun toFormFields(): Map<String, String> = listOf(
            this::displayName,
            this::firstName,
            this::lastName,
            this::email,
            this::description,
            this::interests,
            this::password,
            this::password_confirmation
    ).mapNotNull { prop ->
        prop.get()?.let { value -> UserProfile.toApiName(prop.name) to value }
    }.toMap()

    companion object {
        // Maps the three camel-case property names to snake case, so that firstName becomes
        // first_name. Any other name, such as email or password_confirmation, is returned
        // unchanged.
        fun toApiName(propName: String): String {
            return when (propName) {
                UserProfile::lastName.name -> "last_name"
                UserProfile::firstName.name -> "first_name"
                UserProfile::displayName.name -> "display_name"
                else -> propName
            }
        }
    }
}
