/*
 * Factory that builds a typed id from a string or long only when it is a positive whole number;
 * otherwise it logs and returns null.
 */
package com.evdetor.mobile.lib.model.ids

import logging.Logger2

abstract class IdMaker<T>(protected val fromString: (String) -> T) {
    open fun make(value: String): T? {
        // For example, "42" passes, while "0", "-3" and "abc" give null.
        return if (value.toLongOrNull()?.let { it > 0 } == true) {
            fromString(value)
        } else {
            Logger2.log("make: Failed to convert '$value' to valid id")
            null
        }
    }

    open fun make(value: Long): T? {
        return if (value > 0) {
            fromString(value.toString())
        } else {
            Logger2.log("make: Failed to convert $value to valid id")
            null
        }
    }

    fun dummy(): T {
        return this.fromString("invalid")
    }
}
