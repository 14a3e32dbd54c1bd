/*
 * Adds string meta entries and named permission flags to the base response.
 */
package com.evdetor.mobile.lib.model.api

open class V3Response : V3BaseResponse() {
    var meta: HashMap<String, String>? = null
        private set
    var permissions: HashMap<String, Boolean>? = null
        private set
}
