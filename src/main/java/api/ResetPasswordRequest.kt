package api

import app.jobs.net.ParamsRequest

/**
 * Sets a new password with the token of a reset link (/reset_password/<token>).
 */
class ResetPasswordRequest(password: String, token: String) : ParamsRequest() {
    init {
        addParam("reset_token", token)
        addParam("password", password)
        addParam("password_confirmation", password)
    }

    override fun getPath(): String = "/reset_password.json"
}
