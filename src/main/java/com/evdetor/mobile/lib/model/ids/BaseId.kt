/*
 * Base for typed string ids; equality and hashing both depend on the concrete class as well as the
 * value, so equal values of different id types stay distinct.
 */
package com.evdetor.mobile.lib.model.ids

import logging.Logger2

abstract class BaseId {
    abstract val value: String

    override fun equals(other: Any?): Boolean {
        val o = other as? BaseId ?: return false
        return this::class == o::class && value == o.value
    }

    /**
     * Logs the second stack frame whose class name contains com.evdetor.mobile, formatted as
     * Class$method:line, or null if there is none.
     */
    override fun toString(): String {
        val callSite = Thread.currentThread()
            .stackTrace
            .filter { it.className.contains("com.evdetor.mobile") }
            .getOrNull(1)

        val code = callSite?.let {
            "${it.className.split(".").last()}\$${it.methodName}:${it.lineNumber}"
        }
        Logger2.log("${javaClass.simpleName}.toString called from $code")
        return value
    }

    override fun hashCode(): Int = javaClass.name.hashCode() + 11 * value.hashCode()
}
