/*
 * Carries either an app code or an error string from a response.
 */
package com.evdetor.mobile.lib.model.api

import com.evdetor.mobile.lib.model.misc.AppCode

class AppCodeResponse(
    val app_code: AppCode?,
    val error: String?
)
