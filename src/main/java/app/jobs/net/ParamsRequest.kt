package app.jobs.net

import com.evdetor.mobile.lib.jobs.net.RequestMethod
import ig.b0_2
import ig.d_2
import ig.t_2

abstract class ParamsRequest : ParsedRequest() {
    protected val builder by lazy {
        t_2.a_2()
    }

    /**
     * Entries put here are applied in configureRequest, unlike addParam values, which go to
     * builder.
     */
    private val params: HashMap<String, String> by lazy {
        HashMap<String, String>()
    }

    override fun configureRequest(request: b0_2.a_2) {
        super.configureRequest(request)

        if (this.params.size > 0) {
            for ((key, value) in this.params) {
                request.a(key, value)
            }
        }

        request.c(d_2.o)
    }

    override fun getEndpoint(): RequestMethod {
        return RequestMethod.PostMethod(builder.b())
    }

    /**
     * Headers become builder params, so headers added by subclasses, such as the device config,
     * land there too.
     */
    override fun addHeader(key: String, value: String) {
        this.addParam(key, value)
    }

    /**
     * Null values are dropped without notice.
     */
    protected fun addParam(key: String, value: String?) {
        if (value == null) {
            return
        }

        this.builder.a(key, value)
    }

    protected fun putParam(key: String, value: String) {
        this.params[key] = value
    }
}
