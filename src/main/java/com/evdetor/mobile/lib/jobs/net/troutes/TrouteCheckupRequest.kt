package com.evdetor.mobile.lib.jobs.net.troutes

import androidx.annotation.Keep
import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.model.troutes.Troute
import java.util.Date

/**
 * Fetches checkup data for a troute from /<collection>/<id>/checkup.json and applies it to that
 * troute. After the inherited request runs, doWork copies any non-null updatedAt and privacyCode
 * onto the troute. isFinalized records what finalizeRemoteRead reports and stays false when no
 * result was parsed.
 */
class TrouteCheckupRequest(private val troute: Troute): JsonRequest<TrouteCheckupRequest.Response>() {
    @Keep
    class Response(val updatedAt: Date?,
                   val navEnabled: Boolean?,
                   val privacyCode: String?)

    var isFinalized = false
        private set

    override fun getPath(): String {
        return String.format("/%1\$s/%2\$s/checkup.json", troute.type.collection, troute.id)
    }

    override fun doWork() {
        super.doWork()

        result?.let { result ->
           result.updatedAt?.let { troute.updatedAt = it }
           result.privacyCode?.let { troute.privacyCode = it }

           isFinalized = troute.finalizeRemoteRead(troute.type, true, result.navEnabled)
        }
    }

}
