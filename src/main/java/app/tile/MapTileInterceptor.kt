/*
 * Answers map tile GET requests from a local tile loader instead of the network. The request URL
 * is matched to a known tile source by host and base path, and its trailing path segments are
 * parsed into tile coordinates. The loader's bytes then become a 200 response. Non-GET, unmatched
 * or byteless requests go on through chain.proceed. The current source and its loader are shared
 * mutable state guarded by the instance's lock.
 */
package app.tile

import app.mbtiles.ArcGisTopoSource
import app.mbtiles.OsmTileSource
import app.mbtiles.HostedTileSource
import app.mbtiles.ThunderforestCycleSource
import app.mbtiles.ThunderforestOutdoorsSource
import app.mbtiles.TileSource
import app.mbtiles.UsgsTopoSource
import com.evdetor.mobile.RWApp
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class MapTileInterceptor : Interceptor {
    companion object {
        private val configs: MutableList<TileSource> =
            mutableListOf(
                HostedTileSource(),
                OsmTileSource(),
                ThunderforestCycleSource(),
                ThunderforestOutdoorsSource(),
                UsgsTopoSource(),
                ArcGisTopoSource()
            )

        /**
         * Several sources can share a host; matchConfig tells them apart by base path.
         */
        private val configsByHost = HashMap<String, MutableList<TileSource>>(5)
        init {
            configs.forEach {
                val host = it.baseUrl.host
                configsByHost.getOrPut(host) { mutableListOf() }.add(it)
            }
        }

        /**
         * Holds the most recently constructed interceptor, or null until one exists.
         */
        private var instance: MapTileInterceptor? = null

        fun getInstance(): MapTileInterceptor? {
            return instance
        }
    }

    init {
        instance = this
    }

    private var config = configs[0]
    private var loader = config.createProvider(RWApp.getApp())

    private fun matchConfig(url: HttpUrl): Boolean {
        val configsWithHost = configsByHost[url.host] ?: return false
        // The first source in list order whose base path prefixes the request path wins.
        val foundConfig = configsWithHost.find { url.encodedPath.startsWith(it.baseUrl.encodedPath) } ?: return false
        // A loader is created only when the matched source changes, so repeated requests reuse it.
        // Callers must hold the lock.
        if (foundConfig != config) {
            config = foundConfig
            loader = config.createProvider(RWApp.getApp())
        }
        return true
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()

        val matched = if (req.method == "GET") {
            // Config and loader are read together under the lock, so a concurrent switch cannot
            // pair one source with another's loader. The fetch itself runs outside the lock.
            synchronized(this) { if (matchConfig(req.url)) config to loader else null }
        } else null
        if (matched != null) {
            val (config, loader) = matched
            val requestSegments = req.url.pathSegments
            // Empty segments are dropped, so base "/tiles/" gives ["tiles",""] → ["tiles"]. A
            // request for "/tiles/5/10/12.png" then leaves ["5","10","12.png"], parsed to
            // [5,10,12] by cutting at the first dot. A non-numeric segment makes toInt throw out
            // of intercept.
            val baseSegments = config.baseUrl.pathSegments.filter { it.isNotEmpty() }
            val tileSegments = requestSegments.subList(baseSegments.size, requestSegments.size)
            val unorderedCoords = tileSegments.map {
                it.split(".")[0].toInt()
            }.toIntArray()
            // Different providers use different x/y/z ordering
            // We always want z/x/y
            val (zoom, xTile, yTile) = config.swapTileIndices(unorderedCoords)
            val tileBytes = loader.fetchTile(
                xTile, yTile, zoom, true
            )

            // Null or empty bytes fall back to the real network request.
            if (tileBytes != null && tileBytes.isNotEmpty()) {
                return Response.Builder()
                    .protocol(Protocol.HTTP_2)
                    .request(chain.request())
                    .code(200)
                    .message("OK")
                    .header("Cache-Control", "no-store")
                    .header("ETag", "")
                    .body(tileBytes.toResponseBody(null))
                    .build()
            }
        }

        return chain.proceed(chain.request())
    }

    /**
     * This shares the lock with intercept, so the loader is never replaced while a config and
     * loader pair is being read.
     */
    @Synchronized
    fun reloadLoader() {
        // Only the EvdeTor source gets a fresh loader; other sources keep theirs.
        if (config is HostedTileSource) {
            loader = config.createProvider(RWApp.getApp())
        }
    }
}
