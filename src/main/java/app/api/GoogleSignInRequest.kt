package app.api

import app.jobs.net.V3Request
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.api.GoogleSignInResponse
import okhttp3.FormBody
import okhttp3.Request

/**
 * Signs in, or up, with a Google id token. The answer's user carries the auth token that the
 * caller hands to AuthTokenRequest.
 */
class GoogleSignInRequest(authCode: String, newUser: Boolean) : V3Request<GoogleSignInResponse>() {
    private val body = FormBody.Builder()
        .add("id_token", authCode)
        .add("new_user", newUser.toString())
        .build()

    override fun getPath(): String = "/create_from_google_app.json"

    override fun getEndpoint(): RequestMethod = RequestMethod.PostMethod(body)

    override fun configureRequest(request: Request.Builder) {
        super.configureRequest(request)
        // send an empty auth token header
        request.header("x-rwgps-auth-token", "")
    }
}
