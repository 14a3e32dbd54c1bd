/*
 * Returns null on every invocation, for callers that need a String? provider.
 */
package com.evdetor.mobile.activity

class NullStringProvider : () -> String? {
    override fun invoke(): String? {
        return null
    }
}
