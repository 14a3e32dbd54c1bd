package app.api

import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.AccountData

/**
 * Loads the signed-in account from /users/current.json and stores it through Account.setData.
 * Field errors in the answer become the request error, so a refused log-in or sign-up reads as a
 * failed request. The log-in requests extend it and only change how the answer is asked for.
 */
open class ErrorResponse(offline: Boolean = false, private val save: Boolean = true) : JsonRequest<AccountData>() {
    init {
        setOffline(offline)
    }

    override fun getPath(): String = "/users/current.json"

    override fun onResultParsed() {
        val data = result2 ?: return
        // The first message of the first field, e.g. "email has already been taken".
        data.fieldErrors?.entries?.firstOrNull()?.let { (field, messages) ->
            error = messages.firstOrNull()?.let { "$field $it" } ?: field
            return
        }
        if (hasNoError() && data.user != null) {
            Account.setData(data, save)
        }
    }
}
