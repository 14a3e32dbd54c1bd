/*
 * OkHttp interceptor that replaces any User-Agent header with the app prefix plus the version
 * name, which is computed once when the interceptor is created.
 */
package com.evdetor.mobile.lib.util

import app.main.RWAppHelper
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets our user-agent string on every request.
 */
class UserAgentInterceptor : Interceptor {
    private val userAgent = "RWApp-Android-" + RWAppHelper.instance.getVersionName()

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val newRequest = originalRequest.newBuilder()
            .header("User-Agent", userAgent)
            .build()

        return chain.proceed(newRequest)
    }
}
