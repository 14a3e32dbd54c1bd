/*
 * Base for version 3 API requests. It finds the response class from the subclass's type argument
 * and marks each request with a version header. Gson parses the whole body into that class. Any
 * listed errors are reduced to one error message before onResponseParsed runs.
 */
package app.jobs.net

import com.google.gson.JsonSyntaxException
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.api.V3BaseResponse
import com.evdetor.mobile.lib.util.ApiKeyInterceptor
import logging.Logger2
import okhttp3.Request
import java.io.InputStreamReader
import java.lang.reflect.ParameterizedType

abstract class V3Request<T: V3BaseResponse>(): ParsedRequest() {
    var response: T? = null
        protected set

    private val apiClass: Class<T>?

    init {
        var c: Class<*>? = this.javaClass
        var providedClass: Class<*>? = null

        // Climbs the class chain until it reaches the direct V3Request<X> supertype. For
        // NotificationsRequest that is the first step and gives NotificationsResponse. A non-class
        // argument, or a chain that never reaches V3Request, leaves the class null.
        while (c != null) {
            val genericSuperclass = c.genericSuperclass
            if (genericSuperclass is ParameterizedType && genericSuperclass.rawType == V3Request::class.java) {
                val arg = genericSuperclass.actualTypeArguments.first();
                providedClass = arg as? Class<*>
                break
            } else if (genericSuperclass is ParameterizedType) {
                // TODO: this only handles single type parameter pass through
                // will break for things like V3Request<Foo<Bar>>
                c = genericSuperclass.rawType as? Class<*>?
            } else if (genericSuperclass is Class<*>) {
                c = genericSuperclass
            } else {
                c = null
            }
        }

        apiClass = providedClass as? Class<T>

        if (apiClass == null) {
            Logger2.warn("could not determine apiClass for ${this.javaClass.simpleName}")
        }
    }

    override fun configureRequest(request: Request.Builder) {
        super.configureRequest(request)
        // OkHttp's header replaces any earlier value under that name, so the version is always 3.
        request.header(ApiKeyInterceptor.apiVersionHeader.first, "3")
    }

    override fun parseReader(isr: InputStreamReader) {

        try {
            this.response = RWGson.gson.fromJson(isr, apiClass)

            // An empty body gives a null response and a fixed message. A response without an
            // errors list sets error to null.
            this.error = when (response) {
                null -> "Server sent empty response"
                else -> response!!.errors?.let{es ->
                    es.forEach {
                        Logger2.debug("error: ${it.error_code}: ${it.error_message}: ${it.error_info}")
                    }
                    es.mapNotNull { it.error_code }.forEach{ Logger2.info(it) }
                    // The first error's message, or its code when the message is null, becomes the
                    // error. An empty list gives the fallback text.
                    es.map { it.error_message ?: it.error_code }.firstOrNull() ?: "Unknown Error Occurred"
                }
            }
        }
        catch (e: JsonSyntaxException) {
            Logger2.error(e, "processData: Failed to parse $apiClass")
            error = "Unexpected response format"
        }

        // Also runs after a syntax failure, when response may still be null.
        onResponseParsed()
    }

    protected open fun onResponseParsed() {}
}
