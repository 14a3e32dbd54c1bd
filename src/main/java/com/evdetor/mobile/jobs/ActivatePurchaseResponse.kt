/*
 * Holds a success flag, reason and code; the no-arg constructor gives false, "Unknown", -1.
 */
package com.evdetor.mobile.jobs

import androidx.annotation.Keep

@Keep
class ActivatePurchaseResponse(
    val success: Boolean,
    val reason: String,
    val code: Int
) {
    @Suppress("unused")
    constructor() : this(false, "Unknown", -1)
}
