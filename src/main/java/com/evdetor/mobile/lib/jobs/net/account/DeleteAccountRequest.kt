package com.evdetor.mobile.lib.jobs.net.account

import app.jobs.net.ParsedRequest
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.Account

/**
 * Asks the server to delete the signed-in account, with the user's feedback. The server only marks
 * the account for deletion (Account.deleteOn); the next account refresh shows it.
 */
class DeleteAccountRequest(feedback: String) : ParsedRequest() {
    init {
        addHeader("feedback", feedback)
    }

    override fun getPath(): String = "/users/${Account.get().id}.json"

    override fun getEndpoint(): RequestMethod = RequestMethod.DeleteMethod
}
