/*
 * Receives a failure message, optionally with its tag and cause.
 */
package app.net.callback

import app.message.Message
import app.message.Tag

interface FailureCallback {
    fun onFailure(tag: Tag? = null, message: Message, throwable: Throwable? = null)
}
