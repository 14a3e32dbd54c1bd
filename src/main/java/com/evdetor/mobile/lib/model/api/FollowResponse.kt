/*
 * Adds a single follow record to the standard V3 response fields.
 */
package com.evdetor.mobile.lib.model.api

import com.evdetor.mobile.lib.model.FollowData

class FollowResponse : V3Response() {
    var follow: FollowData? = null
}
