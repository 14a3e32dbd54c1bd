/*
 * Models a notification action button and builds the POST request that triggers it. The request
 * goes to the server origin plus the endpoint plus ".json".
 */
package com.evdetor.mobile.lib.model.notifications

import app.resources2.AppUtils
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

class CallToAction(
    val label: String,
    val endpoint: String,
    val payload: Map<String, String>?,
    val success_text: String
) {
    private val url: HttpUrl get() = (AppUtils.getServerOrigin() + endpoint + ".json").toHttpUrl()

    fun makeRequest(): Request {
        val builder = Request.Builder().url(url)

        val formBody = FormBody.Builder()
        // A null payload still sends a POST, just with an empty form body.
        payload?.forEach { (key, value) -> formBody.add(key, value) }
        builder.post(formBody.build())

        return builder.build()
    }
}
