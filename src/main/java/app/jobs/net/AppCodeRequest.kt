/*
 * Looks up an app code over the network, allowing a cached copy, with device details attached as
 * headers.
 */
package app.jobs.net

import com.evdetor.mobile.lib.model.api.AppCodeResponse

class AppCodeRequest(
    private val code: String,
) : JsonRequest<AppCodeResponse>() {
    init {
        addDeviceConfigParams()
    }

    override fun getPath(): String {
        return "/app_code/$code.json"
    }

    override fun isCacheEnabled(): Boolean {
        return true
    }

    override fun onResultParsed() {
        if (getAppCodeUri() == null) {
            // Uses the server's error text when there is one; a null result also gets the fixed
            // message.
            error = result2?.error ?: "Invalid Code"
        }
    }

    fun getAppCodeUri(): String? {
        return result2?.app_code?.uri
    }
}
