/*
 * Builds and keeps OkHttp clients. One is a lazily built default client with a long read timeout
 * and no response cache. The others are per-Network clients that take their sockets from that
 * Network and share one on-disk cache. getSystemClient is the null-network case of
 * getClientForNetwork. clearClients closes the cache and empties the map, so the next request
 * rebuilds both.
 */
package com.evdetor.mobile.lib.jobs.net

import android.net.Network
import app.main.RWAppHelper
import com.evdetor.mobile.lib.util.ApiKeyInterceptor
import com.evdetor.mobile.lib.util.SendBufferSocketFactory
import com.evdetor.mobile.lib.util.UserAgentInterceptor
import data.experience.CachedPhotoInterceptor
import logging.Logger2
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class HttpClients {
    companion object {
        fun getSystemClient() = getClientForNetwork(null)

        // Generic client without a response cache
        @JvmStatic
        fun getDefaultClient() = sharedDefaultClient

        /**
         * Created on the first getClientForNetwork call and shared by every per-network client.
         * clearClients sets it back to null.
         */
        private var cache: Cache? = null

        private val interceptor by lazy { UserAgentInterceptor() }
        private val cookieJar by lazy { CachedPhotoInterceptor() }
        private val dns by lazy { ApiKeyInterceptor() }

        private val sharedDefaultClient by lazy {
            val builder = OkHttpClient.Builder()
            // Adds new instances of two of the three interceptors that per-network clients use,
            // and omits ApiKeyInterceptor.
            builder.addInterceptor(UserAgentInterceptor())
            builder.addInterceptor(CachedPhotoInterceptor())
            builder.connectTimeout(30, TimeUnit.SECONDS)
            builder.readTimeout(5, TimeUnit.MINUTES)
            builder.writeTimeout(30, TimeUnit.SECONDS)
            builder.retryOnConnectionFailure(false)
            builder.cache(null)
            builder.build()
        }

        /**
         * Keyed by Network, with null standing for the system default.
         */
        private val clientsByNetwork by lazy {mutableMapOf<Network?, OkHttpClient>()}

        fun getClientForNetwork(network: Network?): OkHttpClient {

            var client: OkHttpClient? = clientsByNetwork[network]
            if (client != null) return client

            val builder = OkHttpClient.Builder()
            // Sockets come from the given Network's factory, or null is passed when network is
            // null.
            builder.socketFactory(SendBufferSocketFactory(2048, network?.socketFactory))

            try {
                if (cache == null) {
                    // 10 * 1024 * 1024 * 2 = 20,971,520 bytes, which is 20 MiB.
                    val cacheSize = 10L * 1024 * 1024 * 2

                    cache = Cache(File(RWAppHelper.instance.cacheDir, "web-cache"), cacheSize)
                }

                builder.cache(cache)
            } catch (e: Exception) {
                Logger2.log("getClient: Failed to create client cache: " + e)
            }

            client = builder
                .addInterceptor(interceptor)
                .addInterceptor(cookieJar)
                .addInterceptor(dns)
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build()

            clientsByNetwork[network] = client

            return client
        }

        fun clearClients() {
            clientsByNetwork.values.forEach {
                try {
                    // All mapped clients refer to the same shared Cache, so it is closed once per
                    // client. An IOException on close is ignored.
                    it.cache?.close()
                } catch (_: IOException) {
                    // Safe to continue
                }
            }
            clientsByNetwork.clear()
            cache = null
        }
    }
}
