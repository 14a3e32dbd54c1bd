/*
 * Deserialization holder for a response whose only field is a user object.
 */
package com.evdetor.mobile.lib.jobs.net

import androidx.annotation.Keep
import com.evdetor.mobile.lib.model.users.RWUser

@Keep
class ProfileResponse(val user: RWUser)
