/*
 * Holds one app code use record; only expires_at may be null.
 */
package com.evdetor.mobile.lib.model.experiences

import java.util.Date

class AppCodeUse(
    val app_code_id: String,
    val api_user_id: String,
    val created_at: Date,
    val updated_at: Date,
    val requested_details: String,
    val expires_at: Date?
)
