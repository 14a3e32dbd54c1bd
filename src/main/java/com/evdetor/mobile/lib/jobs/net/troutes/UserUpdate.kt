/*
 * Sends a user-profile update as a PATCH of a multipart body to /users/<id>.json and parses the
 * JSON reply into AccountData. The body is built once at construction. Each non-null profile field
 * becomes a user[...] part, and an optional photo becomes a user[photo] file part named after its
 * media subtype.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.AccountData
import com.evdetor.mobile.lib.model.api.InputStreamBody
import com.evdetor.mobile.lib.model.api.RWGson
import okhttp3.MediaType
import okhttp3.MultipartBody
import app.jobs.net.ParsedRequest
import java.io.InputStream
import java.io.InputStreamReader

class UserUpdate(private val userId: String, data: UserProfile, photo: PhotoPart? = null) : ParsedRequest() {
    private val requestBody: MultipartBody

    var responseFields: Map<String, List<String>>? = null
        private set
    var accountData: AccountData? = null
        private set

    init {
        val body = MultipartBody.Builder("RWGPSAPPCONTENTBOUNDARY")

        data.toFormFields().forEach {
            val (key, value) = it
            // For example, a firstName of "Ann" becomes the part user[first_name]=Ann.
            body.addFormDataPart("user[$key]", value)
        }

        if (photo != null) {
            val imageBody = InputStreamBody(photo.type, photo.stream)
            // An image/png photo is sent with the file name profile.png.
            body.addFormDataPart("user[photo]", "profile.${photo.type.subtype}", imageBody)
        }

        requestBody = body.build()
    }

    override fun getPath(): String = String.format("/users/%s.json", userId)

    /**
     * Caching is off, so each update goes out as a request.
     */
    override fun isCacheEnabled(): Boolean = false

    override fun parseReader(isr: InputStreamReader) {
        val data = RWGson.gson.fromJson(isr, AccountData::class.java)
        // accountData is kept even when field errors are present, so callers can read both.
        accountData = data

        // Field errors mark the request failed and are kept as responseFields for the form.
        if (data.fieldErrors != null) {
            responseFields = data.fieldErrors
            error = "Request failed"
        }
    }

    override fun getEndpoint(): RequestMethod = RequestMethod.PatchMethod(requestBody)

    class PhotoPart(val type: MediaType, val stream: InputStream)
}
