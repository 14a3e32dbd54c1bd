/*
 * Multi response that also carries a results list of T, which cannot be set from outside.
 */
package com.evdetor.mobile.lib.model.api

open class V3MultiResultsResponse<T> : V3MultiResponse() {
    var results: List<T>? = null
        private set
}
