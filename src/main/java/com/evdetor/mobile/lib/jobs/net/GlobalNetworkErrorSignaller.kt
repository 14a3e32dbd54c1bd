/*
 * Inspects failed responses from the app's own server and emits a Unit signal on a shared flow
 * when a 403 body reports an account_deactivated error. interceptErrorResponse reads the whole
 * body, parses it as a UniversalError and passes it to handleUniversalError. For matching
 * responses it returns a new stream over the same bytes, so callers can still read the body. The
 * flow buffers one value and drops older ones, so tryEmit never suspends.
 */
package com.evdetor.mobile.lib.jobs.net

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.api.V3Error
import com.evdetor.mobile.lib.model.experiences.Experience
import app.resources2.AppUtils
import logging.Logger2
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.io.ByteArrayInputStream
import java.io.InputStream

object GlobalNetworkErrorSignaller {
    // Share extremely temporary app-wide fire and forget events resulting from network handling
    private val signalFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * The flow has no replay, so a collector that subscribes after an emit does not receive it.
     */
    val signals = signalFlow.asSharedFlow()

    private fun handleUniversalError(e: UniversalError) {
        // When the errors list is present, only its codes are checked and the top-level error
        // string is ignored.
        if (e.errors != null) {
            if (e.errors!!.any { it.error_code == "account_deactivated" }) {
                emitAccountPendingDeletion()
            }
        } else if (e.error == "account_deactivated") {
            emitAccountPendingDeletion()
        }
    }

    private fun emitAccountPendingDeletion() {
        Logger2.log("signalAccountPendingDeletion")
        signalFlow.tryEmit(Unit)
    }

    fun interceptErrorResponse(req: CachedNetRequest, body: InputStream): InputStream {
        // Only responses outside 200..399 from the configured server host are read, and only while
        // no experience is active. For example, a 404 from that host is read, but a 302 is passed
        // through untouched.
        if (!Experience.active() &&
            req.responseCode !in 200..<400 &&
            req.buildRequest().host == AppUtils.getServerAddress().host) {

            // Read the body as a string so that we can parse the error and return the original stream to clients
            // Close the original body first
            val bodyString = body.readBytes()
            body.close()

            try {
                val e = RWGson.gson.fromJson(String(bodyString), UniversalError::class.java)
                // Every matching status is parsed, but only a 403 goes on to the deactivation
                // check. Other statuses return the buffered bytes here.
                if (req.responseCode != 403) return ByteArrayInputStream(bodyString)

                handleUniversalError(e)
            } catch (e: Throwable) {
                Logger2.error(e, "handleErrorFromBody: Failed to parse errors from request (${req.buildRequest()})")
            }

            return ByteArrayInputStream(bodyString)
        }

        return body
    }

    @Keep
    class UniversalError(
            @SerializedName("errors") var errors: List<V3Error>? = null,
            @SerializedName("error") var error: String? = null,
    )
}
