/*
 * Requests paged user search results, sending the query in a "search[query]" header and handing s
 * to the paged base.
 */
package app.jobs.net

import com.evdetor.mobile.lib.jobs.net.PagedResultsResponse
import com.evdetor.mobile.lib.model.UserData

class SearchUsersJob(s: String?, query: String) :
    PagedRequest<PagedResultsResponse<UserData>, UserData>(s) {

    init {
        addHeader("search[query]", query)
    }

    override fun getPath(): String = "/users/search.json"
}
