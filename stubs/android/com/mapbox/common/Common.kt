// Stands in for the Mapbox Maps SDK's common module (com.mapbox.common): the offline switch and the
// HTTP service hook through which the SDK fetches its resources (tiles, styles).
package com.mapbox.common

import com.mapbox.bindgen.Expected

/** Whether the SDK may reach the network. */
class OfflineSwitch private constructor() {
    @Volatile private var connected = true

    fun setMapboxStackConnected(connected: Boolean) {
        this.connected = connected
    }

    companion object {
        private val instance = OfflineSwitch()
        @JvmStatic fun getInstance(): OfflineSwitch = instance
    }
}

enum class HttpMethod { GET, HEAD, POST }

class HttpRequest(
    val method: HttpMethod = HttpMethod.GET,
    val url: String,
    val headers: HashMap<String, String> = HashMap(),
    val body: ByteArray? = null,
)

enum class HttpRequestErrorType { CONNECTION_ERROR, SSLERROR, REQUEST_CANCELLED, REQUEST_TIMED_OUT, RANGE_ERROR, OTHER_ERROR }

class HttpRequestError(val type: HttpRequestErrorType, val message: String) {
    override fun toString() = "HttpRequestError($type: $message)"
}

class HttpResponseData(val headers: HashMap<String, String>, val code: Long, val data: ByteArray)

class HttpResponse(val requestId: Long, val request: HttpRequest, val result: Expected<HttpRequestError, HttpResponseData>)

fun interface HttpResponseCallback {
    fun run(response: HttpResponse)
}

fun interface ResultCallback {
    fun run(result: Boolean)
}

/** A service the SDK sends its HTTP requests to; the app installs its own with HttpServiceFactory. */
interface HttpServiceInterface {
    /** Starts the request and answers through the callback; returns the request's id. */
    fun request(request: HttpRequest, callback: HttpResponseCallback): Long

    fun cancelRequest(id: Long, callback: ResultCallback)
}

object HttpServiceFactory {
    @Volatile private var userDefined: HttpServiceInterface? = null

    @JvmStatic fun setUserDefined(service: HttpServiceInterface) {
        userDefined = service
    }

    @JvmStatic fun reset() {
        userDefined = null
    }

    /** The service installed with setUserDefined; null when none is. */
    @JvmStatic fun getInstance(): HttpServiceInterface? = userDefined
}

fun interface Cancelable {
    fun cancel()
}
