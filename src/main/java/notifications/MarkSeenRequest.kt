package notifications

import app.jobs.net.ParamsRequest

/**
 * Marks notifications as seen on the server, by their ids.
 */
class MarkSeenRequest(ids: List<String>) : ParamsRequest() {
    init {
        ids.forEach { addParam("ids[]", it) }
    }

    override fun getPath(): String = "/notifications/mark_seen.json"
}
