/*
 * Maps the whole JSON response body onto one type. Reflection finds that type from the type
 * argument a subclass supplies. Gson then fills result from the reader, and onResultParsed runs
 * afterwards.
 */
package app.jobs.net

import com.google.gson.JsonSyntaxException
import com.evdetor.mobile.lib.model.api.RWGson
import logging.Logger2
import java.io.InputStreamReader
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class JsonRequest<T>: ParsedRequest() {

    var result: T? = null
        private set

    protected open val responseType: Type? = resolveTypeArgument(this.javaClass)

    var result2: T?
        get() = result
        set(value) = run { result = value }

    /**
     * Walks up the superclass chain to the first parameterized supertype and takes its first
     * argument. For CommentsRequest this gives List<Comment>; with none found the result is null.
     */
    private fun resolveTypeArgument(c: Class<*>): Type? {
        val typeAsPattern = c.genericSuperclass as? ParameterizedType
        if (typeAsPattern?.actualTypeArguments?.get(0) != null) {
            return typeAsPattern.actualTypeArguments[0]
        }

        return c.superclass?.let { resolveTypeArgument(it) }
    }

    override fun parseReader(isr: InputStreamReader) {
        try {
            this.result = RWGson.gson.fromJson(isr, responseType)
        }
        catch (e: JsonSyntaxException) {
            Logger2.error(e, "processData: Failed to parse $responseType")
            error = "Unexpected response format"
        }

        // Also runs after a syntax failure, when result may still be null.
        onResultParsed()
    }

    protected open fun onResultParsed() {
    }

}
