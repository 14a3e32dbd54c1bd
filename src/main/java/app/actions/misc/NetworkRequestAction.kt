/*
 * Runs a caller-supplied network request as an offline-retryable job and returns a result read
 * from that request.
 */
package app.actions.misc

import actionhost.ActionHost
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkRequestAction(host: ActionHost, private val makeRequest: suspend () -> CachedNetRequest) : Action(host) {
    override val handler = ::perform

    private suspend fun perform(): HandleResult {
        clearState()

        return withContext(Dispatchers.IO) {
            // The factory is called on the IO dispatcher, once per perform, so it may do blocking
            // work.
            val request = makeRequest()
            OfflineRetryableJobAction.create(request, host)
            HandleResult.fromRequest(this@NetworkRequestAction, request)
        }
    }
}
