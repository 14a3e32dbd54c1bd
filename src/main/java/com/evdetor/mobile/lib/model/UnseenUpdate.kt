/*
 * Counts unseen updates per key; the no-argument constructor uses an empty key and zero.
 */
package com.evdetor.mobile.lib.model

data class UnseenUpdate(val key: String, val count: Int = 0) {
    constructor() : this("")
}
