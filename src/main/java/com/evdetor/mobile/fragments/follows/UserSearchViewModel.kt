/*
 * Runs a paged user search for a screen. setQuery stores a new query, clears the results and asks
 * for the first page, and loadMore fetches further pages on the IO dispatcher, appending them to
 * users. The loading flag lets only one fetch start at a time. lastResultInfo, from the previous
 * page, is both the cursor for the next request and the stop test once all users are in. Job
 * errors go to queryErrors and leave the list unchanged.
 */
package com.evdetor.mobile.fragments.follows

import actionhost.ActionHost
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.jobs.net.SearchUsersJob
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.PagedResultsResponse
import com.evdetor.mobile.lib.model.UserData
import com.evdetor.mobile.lib.model.users.RWUser
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class UserSearchViewModel : ViewModel() {
    private val _queryErrors = MutableStateFlow<String?>(null)
    val queryErrors = _queryErrors.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()
    private val _users = MutableStateFlow<List<RWUser>>(listOf())
    val users = _users.asStateFlow()

    private var lastResultInfo: LastResultInfo? = null
    var query: String = ""
        private set
    private var loadJob: Job? = null
    /**
     * totalUsers is the server's full match count, and lastId is the id of the last user received,
     * or null if that page was empty.
     */
    private data class LastResultInfo(val totalUsers: Int, val lastId: String?)

    /**
     * Clears the cursor so the next request starts from the first page, and cancels any running
     * fetch so it cannot append results for the old query.
     */
    private fun resetSearch(host: ActionHost) {
        lastResultInfo = null
        loadJob?.cancel()
        _users.value = listOf()
        loadMore(host)
    }

    fun loadMore(host: ActionHost) {
        if (loading.value) {
            Logger2.debug("loadMore: already loading, bailing")
            return
        }

        val totalUsers = lastResultInfo?.totalUsers
        // totalUsers is null before the first page, so the first call always passes this check;
        // with 45 of 45 users loaded, it stops here.
        if (totalUsers != null && users.value.size >= totalUsers) {
            Logger2.debug("loadMore: no more results (have ${users.value.size} of $totalUsers)")
            return
        }

        Logger2.debug("loadMore $lastResultInfo")
        _loading.value = true
        loadJob = viewModelScope.launch(Dispatchers.IO) {

            val job = SearchUsersJob(lastResultInfo?.lastId, query).also {
                OfflineRetryableJobAction.create(it, host)
            }
            // The create call blocks without suspending, so cancellation is only checked here,
            // before results are written.
            if (!isActive) return@launch

            val error = job.error
            if (error != null) {
                _queryErrors.value = error
                return@launch
            }
            _queryErrors.value = null

            val resp = job.result2 as PagedResultsResponse<UserData>?
            val results = resp?.results ?: return@launch
            Logger2.debug("loadMore: got ${results.size} results, ${job.resultCount} total")

            // For example, a 20-user page of 45 stores 45 and the 20th user's id as the next
            // cursor.
            lastResultInfo = LastResultInfo(job.resultCount, results.lastOrNull()?.id)

            // += builds a new list and assigns it, so collectors of users see the change.
            _users.value += results.map { RWUser(it) }

        }.apply {
            // Runs on every way the coroutine ends (normal, early return, exception or cancel), so
            // loading is always cleared.
            invokeOnCompletion { _loading.value = false }
        }
    }

    fun setQuery(newQuery: String, host: ActionHost) {
        // Setting the same text again does nothing, so the list is not reset.
        if (query != newQuery) {
            query = newQuery
            resetSearch(host)
        }
    }
}
