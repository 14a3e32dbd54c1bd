/*
 * Requests one page of results after an optional last id, 20 at a time unless told otherwise.
 */
package app.jobs.net

import com.evdetor.mobile.lib.jobs.net.PagedResultsResponse

abstract class PagedRequest<T: PagedResultsResponse<R>, R>(lastId: String?, count: Int = 20) : JsonRequest<T>() {

    init {
        lastId?.let{ addHeader("last_id", it) }
        addHeader("count", count.toString())
    }

    val resultCount: Int
        get() = result2?.resultsCount ?: 0

}
