/*
 * Sends the request as a form-encoded POST that always bypasses the cache. addHeader is
 * redirected, so values added as headers by base or subclass code become form fields. Only
 * putParam values go out as real headers.
 */
package app.jobs.net

import com.evdetor.mobile.lib.jobs.net.RequestMethod
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.Request

abstract class ParamsRequest : ParsedRequest() {
    protected val builder by lazy {
        FormBody.Builder()
    }

    private val params: HashMap<String, String> by lazy {
        HashMap<String, String>()
    }

    override fun configureRequest(request: Request.Builder) {
        super.configureRequest(request)

        if (this.params.size > 0) {
            for ((key, value) in this.params) {
                request.addHeader(key, value)
            }
        }

        // Set last so every form post goes to the network even when a cached response exists.
        request.cacheControl(CacheControl.FORCE_NETWORK)
    }

    override fun getEndpoint(): RequestMethod {
        return RequestMethod.PostMethod(builder.build())
    }

    override fun addHeader(key: String, value: String) {
        this.addParam(key, value)
    }

    /**
     * Null values are dropped, so optional fields can be passed without checks.
     */
    protected fun addParam(key: String, value: String?) {
        if (value == null) {
            return
        }

        this.builder.add(key, value)
    }

    protected fun putParam(key: String, value: String) {
        this.params[key] = value
    }
}
