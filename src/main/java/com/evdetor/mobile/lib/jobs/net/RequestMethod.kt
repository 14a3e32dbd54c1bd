/*
 * Closed set of HTTP methods, each pairing a verb string with a request body. GET and DELETE are
 * singletons without a body, while POST, PUT and PATCH require one.
 */
package com.evdetor.mobile.lib.jobs.net

import okhttp3.RequestBody

sealed class RequestMethod(val method: String, val body: RequestBody?) {
    object GetMethod : RequestMethod("GET", null)

    object DeleteMethod : RequestMethod("DELETE", null)
    class PostMethod(body: RequestBody): RequestMethod("POST", body)
    class PutMethod(body: RequestBody): RequestMethod("PUT", body)
    class PatchMethod(body: RequestBody): RequestMethod("PATCH", body)
}
