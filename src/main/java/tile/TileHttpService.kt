/*
 * Adapts the map SDK's HTTP service interface to OkHttp. request turns each map request into an
 * OkHttp call, runs it asynchronously and reports back through the callback under the same numeric
 * id, which cancelRequest uses to find the pending call.
 */
package tile

import app.tile.MapTileInterceptor
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.common.HttpMethod
import com.mapbox.common.HttpRequest
import com.mapbox.common.HttpRequestError
import com.mapbox.common.HttpRequestErrorType
import com.mapbox.common.HttpResponse
import com.mapbox.common.HttpResponseCallback
import com.mapbox.common.HttpResponseData
import com.mapbox.common.HttpServiceInterface
import com.mapbox.common.ResultCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The map's HTTP service (installed in RWApp.onCreate): every request runs through an OkHttp
 * client whose MapTileInterceptor answers tile requests from the offline cache and MBTiles
 * sources; anything else goes to the network.
 */
class TileHttpService : HttpServiceInterface {
    private val client = OkHttpClient.Builder().addInterceptor(MapTileInterceptor()).build()
    /**
     * Pending calls by id; each entry is removed when the call fails, responds or is cancelled, so
     * the map holds only calls still running.
     */
    private val calls = ConcurrentHashMap<Long, Call>()
    private val nextId = AtomicLong(1)

    override fun request(request: HttpRequest, callback: HttpResponseCallback): Long {
        val id = nextId.getAndIncrement()
        val builder = Request.Builder().url(request.url)
        // header() replaces any earlier value of the same name, so only the last of repeated
        // headers is sent.
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        when (request.method) {
            HttpMethod.GET -> builder.get()
            HttpMethod.HEAD -> builder.head()
            HttpMethod.POST -> builder.post((request.body ?: ByteArray(0)).toRequestBody())
        }
        val call = client.newCall(builder.build())
        // Stored before enqueue, so a cancel that arrives as soon as the id is known still finds
        // the call.
        calls[id] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                calls.remove(id)
                // A call cancelled through cancelRequest fails here and is reported as cancelled
                // rather than as a connection error.
                val type = if (call.isCanceled()) HttpRequestErrorType.REQUEST_CANCELLED else HttpRequestErrorType.CONNECTION_ERROR
                callback.run(HttpResponse(id, request, ExpectedFactory.createError(HttpRequestError(type, e.message ?: e.toString()))))
            }

            override fun onResponse(call: Call, response: Response) {
                calls.remove(id)
                response.use {
                    val headers = HashMap<String, String>()
                    // Header names are lower-cased; repeated headers keep the last value.
                    it.headers.forEach { (name, value) -> headers[name.lowercase()] = value }
                    // A body that fails to read is reported through onFailure, and the return
                    // leaves onResponse; use still closes the response.
                    val body = try { it.body?.bytes() ?: ByteArray(0) } catch (e: IOException) { onFailure(call, e); return }
                    val data = HttpResponseData(headers, it.code.toLong(), body)
                    callback.run(HttpResponse(id, request, ExpectedFactory.createValue(data)))
                }
            }
        })
        return id
    }

    override fun cancelRequest(id: Long, callback: ResultCallback) {
        val call = calls.remove(id)
        call?.cancel()
        // Reports true only when the call was still pending and got cancelled.
        callback.run(call != null)
    }
}
