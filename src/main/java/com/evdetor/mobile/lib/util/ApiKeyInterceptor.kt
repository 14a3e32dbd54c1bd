/*
 * Adds API headers to outgoing OkHttp requests, but only to requests whose host matches the app's
 * configured server address. intercept asks the ApiHeaders companion for the headers for the
 * request's host. An empty map means another host, and the request goes on unchanged. For the
 * server host the map holds the key, the client id, the language and, when signed in, the auth
 * token. The interceptor then adds the version header and copies in each entry the request doesn't
 * already carry.
 */
package com.evdetor.mobile.lib.util

import app.main.RWAppHelper
import app.resources2.AppUtils
import com.evdetor.mobile.lib.model.Account
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

class ApiKeyInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val headersToAdd = ApiHeaders
            .headersFor(request.url.host)
            .takeIf { it.isNotEmpty() }

        return if (headersToAdd != null) {
            request.newBuilder().apply {
                headersToAdd.putHeader(apiVersionHeader)

                for ((name, value) in headersToAdd) {
                    // Headers the caller already set are kept, so a request built with its own
                    // Accept-Language keeps that value.
                    if (request.header(name) == null) {
                        header(name, value)
                    }
                }
            }.let {
                chain.proceed(it.build())
            }
        } else {
            chain.proceed(request)
        }
    }

    companion object ApiHeaders {
        val apiKeyHeader = "x-rwgps-api-key" to "API_KEY_PLACEHOLDER"
        val apiVersionHeader = "x-rwgps-api-version" to "2"
        /**
         * Read from preferences once, on first use, and then cached; the !! throws if the read
         * returns null.
         */
        private val clientId: String by lazy {
            AppUtils.readStringPref(RWAppHelper.instance, "com.evdetor.mobile.settings.CLIENT_ID", "")!!
        }

        fun headersFor(host: String): MutableMap<String, String> {
            val headers = LinkedHashMap<String, String>(4)
            if (host == AppUtils.getServerAddress(RWAppHelper.instance).host) {
                headers.putHeader(apiKeyHeader)
                headers.putHeader(clientIdHeader)
                headers.putHeader(languageHeader)

                authTokenHeader?.apply { headers.putHeader(this) }
            }
            return headers
        }

        val authOrClientHeader: Pair<String, String>
            get() = authTokenHeader ?: clientIdHeader

        private val languageHeader: Pair<String, String>
            get() = "Accept-Language" to Locale.getDefault().toLanguageTag()

        private val clientIdHeader: Pair<String, String>
            get() = "x-rwgps-client-id" to clientId

        /**
         * Null when the account token is blank, so signed-out requests carry no token header.
         */
        private val authTokenHeader: Pair<String, String>?
            get() = Account.get().authToken
                .takeUnless { it.isBlank() }
                ?.let { "x-rwgps-auth-token" to it }

        private fun <T, U> MutableMap<T, U>.putHeader(header: Pair<T, U>) {
            put(header.first, header.second)
        }
    }

}
