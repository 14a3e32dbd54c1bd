/*
 * Logs in with an email and password, posted as form fields to /users/current.json.
 */
package api

import app.api.LoginRequest

class PasswordLoginRequest(email: String, password: String) : LoginRequest() {
    init {
        addField("email", email)
        addField("password", password)
    }

    override fun getPath(): String = "/users/current.json"
}
