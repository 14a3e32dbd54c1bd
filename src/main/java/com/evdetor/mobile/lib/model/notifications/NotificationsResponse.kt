/*
 * Wraps a list of notifications and a total count in a V3Response.
 */
package com.evdetor.mobile.lib.model.notifications

import com.evdetor.mobile.lib.model.api.V3Response

class NotificationsResponse(
    val results: List<Notification>,
    val total_count: Int
) : V3Response()
