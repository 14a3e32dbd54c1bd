/*
 * Reports upload progress as a fraction to an optional listener; a content length of zero or less
 * reports 0.0 instead of dividing.
 */
package com.evdetor.mobile.lib.util

import okhttp3.RequestBody

abstract class AbstractProgressRequestBody : RequestBody() {
    var listener: ((Double) -> Unit)? = null

    protected fun updateProgress(bytesWritten: Long, contentLength: Long) {
        listener?.invoke(when (contentLength <= 0) {
            true -> 0.0
            false -> bytesWritten.toDouble() / contentLength.toDouble()
        })
    }
}
