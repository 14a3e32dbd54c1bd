/*
 * Fetches notifications through the version 3 request path, allowing a cached copy.
 */
package app.jobs.net

import com.evdetor.mobile.lib.model.notifications.NotificationsResponse

class NotificationsRequest : V3Request<NotificationsResponse>() {
    override fun getPath(): String {
        return "/notifications.json"
    }

    override fun isCacheEnabled(): Boolean {
        return true
    }
}
