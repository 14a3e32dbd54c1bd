/*
 * JSON request for a user's clubs at /users/{userId}/clubs.json, parsed as a paged list of Club,
 * with caching enabled.
 */
package clubs

import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.jobs.net.PagedResultsResponse
import com.evdetor.mobile.lib.model.Club

/**
 * The clubs (organizations) the user belongs to.
 */
class UserClubsRequest(private val userId: String) : JsonRequest<PagedResultsResponse<Club>>() {
    override fun getPath(): String = "/users/$userId/clubs.json"

    override fun isCacheEnabled(): Boolean = true
}
