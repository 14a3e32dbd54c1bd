/*
 * Creates a Handler bound to the calling thread's Looper, used as a lazy initializer.
 */
package com.evdetor.mobile

import android.os.Handler

internal object MainHandlerFactory: () -> Handler {
    override fun invoke() = Handler()
}
