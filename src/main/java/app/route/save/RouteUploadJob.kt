/*
 * Uploads a locally saved route by POSTing its cache file to the mobile create path. The request
 * body decompresses the gzipped file while streaming, so the server receives plain JSON. The file
 * is reopened on each writeTo call rather than held in memory. After the response is parsed, any
 * returned route is finalized as a remote Route.
 */
package app.route.save

import app.cache.troute.TrouteCacheFiles
import app.jobs.net.V3Request
import logging.Logger2
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.planner.RouteUploadResponse
import com.evdetor.mobile.lib.model.troutes.Troute
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.FileInputStream
import java.util.zip.GZIPInputStream

class RouteUploadJob(val localRoute: Troute) : V3Request<RouteUploadResponse>() {
    private val requestBody: RequestBody

    init {
        Logger2.log("RouteUploadRequest: $localRoute")
        requestBody = object : RequestBody() {
            // The file path is fixed when the job is built. A missing file makes writeTo throw
            // from FileInputStream.
            private val gzFile = TrouteCacheFiles.fileFor(localRoute)

            override fun writeTo(sink: BufferedSink) {
                val source = GZIPInputStream(FileInputStream(gzFile)).source()
                source.use {
                    val size = sink.writeAll(it)
                    Logger2.log("Wrote $size bytes")
                }
            }

            override fun contentType(): MediaType? {
                return "application/json".toMediaType()
            }
        }
    }

    override fun getPath(): String = "/routes/mobile_create.json"

    override fun getEndpoint(): RequestMethod.PostMethod = RequestMethod.PostMethod(requestBody)

    override fun onResponseParsed() {
        val troute = response?.route
        if (troute != null) {
            troute.finalizeRemoteRead(Troute.Type.Route, false)
        }
    }
}
