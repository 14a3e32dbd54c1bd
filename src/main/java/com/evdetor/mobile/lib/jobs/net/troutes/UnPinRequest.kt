/*
 * Unpins a troute through the forget endpoint. When the server reports success, it removes the
 * troute from the account favorites and calls PinRequest.notifyPinnedChanged.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import androidx.annotation.Keep
import app.jobs.net.ParamsRequest
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.troutes.Troute
import java.io.InputStreamReader

class UnPinRequest(private val troute: Troute) : ParamsRequest() {
    private var response: UnpinResponse? = null

    override fun parseReader(isr: InputStreamReader) {
        response = RWGson.gson.fromJson(isr, UnpinResponse::class.java)
        // A missing or false success flag becomes a generic error, but an error that is already
        // set is kept.
        if (response?.success != true && error == null) {
            error = "Something went wrong"
        }

        // A local copy lets the compiler smart-cast the mutable property.
        val response = response
        if (response != null && hasNoError()) {
            // A troute without an id skips the favorite removal, but the change is still
            // announced.
            troute.id?.let { id ->
                Account.get().removeFavorite(troute.type.typeName, id.value)
            }
            PinRequest.notifyPinnedChanged(troute)
        }
    }

    override fun getPath(): String {
        return String.format("/forget/%1\$s/%2\$s.json", troute.type.typeName, troute.id)
    }

    @Keep
    class UnpinResponse(val success: Boolean?)
}
