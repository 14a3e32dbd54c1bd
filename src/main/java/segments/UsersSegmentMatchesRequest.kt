/*
 * Points the JSON request at the user's segment-matches path, with userId inserted as given, and
 * turns response caching on.
 */
package segments

import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.jobs.net.segments.UsersSegmentMatchesResponse

/**
 * The user's segment efforts (matches), best first.
 */
class UsersSegmentMatchesRequest(private val userId: String) : JsonRequest<UsersSegmentMatchesResponse>() {
    override fun getPath(): String = "/users/$userId/segment_matches.json"

    override fun isCacheEnabled(): Boolean = true
}
