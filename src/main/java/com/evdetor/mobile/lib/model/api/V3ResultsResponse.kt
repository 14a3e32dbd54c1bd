/*
 * Standard V3 response that also carries a list of results of type T.
 */
package com.evdetor.mobile.lib.model.api

open class V3ResultsResponse<T> : V3Response() {
    var results: List<T>? = null
        private set
}
