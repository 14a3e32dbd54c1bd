package app.api

import com.evdetor.mobile.lib.jobs.net.RequestMethod
import okhttp3.FormBody
import okhttp3.Request

/**
 * A log-in: posts its fields as a form and takes the account from the answer, like ErrorResponse.
 * No stored token is sent, so an old session does not decide who logs in.
 */
abstract class LoginRequest : ErrorResponse() {
    private val form = FormBody.Builder()

    protected fun addField(key: String, value: String?) {
        if (value != null) {
            form.add(key, value)
        }
    }

    override fun getEndpoint(): RequestMethod = RequestMethod.PostMethod(form.build())

    override fun configureRequest(builder: Request.Builder) {
        super.configureRequest(builder)
        builder.header("x-rwgps-auth-token", "")
    }
}
