/*
 * Standard V3 response with a success flag, which starts as null.
 */
package com.evdetor.mobile.lib.model.api

open class V3SuccessResponse : V3Response() {
    var success: Boolean? = null
        private set
}
