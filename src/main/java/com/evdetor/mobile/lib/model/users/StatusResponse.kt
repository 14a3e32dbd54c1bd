/*
 * Wraps an optional integer status; the no-argument constructor leaves it null.
 */
package com.evdetor.mobile.lib.model.users

class StatusResponse(val status: Int?) {
    constructor() : this(null)
}
