package app.api

/**
 * Logs in with a Facebook access token. An unknown Facebook user fails, and the caller then signs
 * up with FacebookLoginRequest.
 */
class FacebookTokenRequest(val token: String, val userId: String) : LoginRequest() {
    init {
        addField("access_token", token)
        addField("facebook_id", userId)
    }

    override fun getPath(): String = "/login_from_facebook_app.json"
}
