package com.evdetor.mobile.lib.async

import app.api.ErrorResponse
import com.evdetor.mobile.core.async.AsyncRequestHandler

open class RWAuthSync: AsyncRequestHandler() {
    /**
     * The response is ignored; any OK response counts as a user refresh.
     */
    fun onRequestOk(response: ErrorResponse?) {
        this.onUserRefreshed()
    }

    open fun onUserForcedLogout() { }
    open fun onUserRefreshed() { }

    // Always registers under the shared auth tag, whatever tag is passed in
    override fun register(tag: String?) {
        // Every instance shares one registration tag, so the argument has no effect.
        super.register(TAG_AUTH)
    }

    companion object {
        @JvmField
        var TAG_AUTH: String = "RWAuthSync.TAG"
    }
}
