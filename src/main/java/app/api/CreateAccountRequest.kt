package app.api

import app.jobs.net.ParamsRequest
import com.google.gson.stream.JsonReader
import okhttp3.Request
import java.util.TimeZone

/**
 * Creates an account. The new account is not logged in: the answer carries its auth_token, which
 * the caller hands to AuthTokenRequest.
 */
class CreateAccountRequest(displayName: String, password: String, email: String, infoOk: Boolean) : ParamsRequest() {
    var authToken: String? = null
        private set

    init {
        addParam("user[display_name]", displayName)
        addParam("user[email]", email)
        addParam("user[password]", password)
        addParam("user[info_ok]", infoOk.toString())
        addParam("user[time_zone]", TimeZone.getDefault().id)
    }

    override fun getPath(): String = "/users.json"

    override fun configureRequest(request: Request.Builder) {
        super.configureRequest(request)
        // send an empty auth token header
        request.header("x-rwgps-auth-token", "")
    }

    override fun parseField(key: String, reader: JsonReader): Boolean {
        when (key) {
            "auth_token" -> authToken = reader.nextString()
            "user" -> parseObject(reader)
            "field_errors" -> {
                // The first message of the first field becomes the error.
                reader.beginObject()
                while (reader.hasNext()) {
                    val field = reader.nextName()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val message = reader.nextString()
                        if (error == null) error = "$field $message"
                    }
                    reader.endArray()
                }
                reader.endObject()
            }
            else -> return false
        }
        return true
    }
}
