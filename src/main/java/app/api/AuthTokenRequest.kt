package app.api

import okhttp3.Request

/**
 * Logs in with an auth token handed out by a sign-up or a third-party sign-in: the account is
 * loaded with that token in place of the stored one.
 */
class AuthTokenRequest(private val authToken: String?) : LoginRequest() {
    override fun getPath(): String = "/users/current.json"

    override fun getEndpoint() = com.evdetor.mobile.lib.jobs.net.RequestMethod.GetMethod

    override fun configureRequest(builder: Request.Builder) {
        super.configureRequest(builder)
        builder.header("x-rwgps-auth-token", authToken ?: "")
    }
}
