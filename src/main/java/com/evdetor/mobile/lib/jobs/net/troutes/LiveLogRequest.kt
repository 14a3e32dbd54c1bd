/*
 * Fetches a single live log as JSON from a path built from the given id.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.model.tracks.LiveLog

class LiveLogRequest(private var id: String) : JsonRequest<LiveLog>() {
    override fun getPath(): String {
        return "/live_logs/$id.json"
    }
}
