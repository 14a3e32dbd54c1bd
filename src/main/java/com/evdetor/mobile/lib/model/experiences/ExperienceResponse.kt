/*
 * Wraps an experience in an API response and reads its package, club and app-code use from the
 * response extras, taking the first of each type; expiry depends on both the experience and the
 * app-code use.
 */
package com.evdetor.mobile.lib.model.experiences

import com.evdetor.mobile.lib.model.api.V3Response
import java.util.Date

class ExperienceResponse(
    val experience: Experience) : V3Response()
{
    val pack: ExperiencePackage?
        get() = extras?.getAll<ExperiencePackage>()?.firstOrNull()

    val club: ExperienceClub?
        get() = extras?.getAll<ExperienceClub>()?.firstOrNull()

    val expired: Boolean
        get() {
            if (!experience.active) return true
            val expires_at = appCodeUse?.expires_at
            // A missing expiry date never makes the experience expired, while an expiry equal to
            // the current time already does.
            if (expires_at != null && expires_at <= Date()) return true

            return false
        }

    private val appCodeUse: AppCodeUse?
        get() = extras?.getAll<AppCodeUse>()?.firstOrNull()
}
