/*
 * Builds a user-report request. The constructor gathers the current account's name, ID and email
 * with the report type, the reported user's ID and the message. It puts them into a nested map,
 * serializes that to JSON once and keeps the result. The endpoint then POSTs that stored body to
 * the ticket path.
 */
package app.jobs.net

import logging.Logger2
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.api.V3Response
import com.evdetor.mobile.lib.model.users.RWUser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class ReportUserJob(type: String, reportedUser: RWUser, message: String) :
    V3Request<V3Response>() {

    private val requestBody: RequestBody

    init {
        val account = Account.get()
        // The requester name embeds the account ID: name X with ID 7 gives "X (ID 7)".
        val body = mapOf(
            "request" to mapOf(
                "requester" to mapOf(
                    "name" to "${account.name} (ID ${account.id})",
                    "email" to account.email
                ),
                "subject" to "$type report of user ${reportedUser.id} by user ${account.id}",
                "comment" to message,
                "location" to "via Android App"
            )
        )
        val bodyStr = RWGson.gson.toJson(body)
        Logger2.debug("body: $bodyStr")
        requestBody = bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    override fun getEndpoint(): RequestMethod = RequestMethod.PostMethod(requestBody)

    override fun getPath(): String = "/create_ticket.json"
}
