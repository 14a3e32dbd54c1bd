/*
 * One error entry with a code, a message and extra info, all of them optional strings.
 */
package com.evdetor.mobile.lib.model.api

class V3Error {
    var error_code: String? = null
    var error_message: String? = null
    var error_info: String? = null
}
