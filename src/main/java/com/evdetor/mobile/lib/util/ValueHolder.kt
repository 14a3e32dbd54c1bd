/*
 * Wraps a single read-only value of any type, including null.
 */
package com.evdetor.mobile.lib.util

class ValueHolder<T>(val value: T)
