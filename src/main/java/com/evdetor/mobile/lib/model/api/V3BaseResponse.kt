/*
 * Base fields shared by every V3 reply: the list of errors and the decoded extras.
 */
package com.evdetor.mobile.lib.model.api

open class V3BaseResponse {
    var errors: List<V3Error>? = null
        private set
    var extras: ApiExtras? = null
        private set
}
