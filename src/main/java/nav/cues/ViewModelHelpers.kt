/*
 * Runs a cached network request in a coroutine and publishes the outcome to a StateFlow. The state
 * is reset to Empty, the offline flag is set, and the work runs. If the coroutine was cancelled,
 * the state stays Empty.
 */
package nav.cues

import app.main.RWAppHelper
import actionhost.ActionHost
import app.ui.Outcome
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Leaves mapping the finished request to an Outcome, including any error handling, entirely to
 * block.
 */
suspend inline fun <T : CachedNetRequest, R> T.performRequest(
        state: MutableStateFlow<Outcome<R>?>,
        block: T.() -> Outcome<R>
) {
    state.value = Outcome.Empty
    setOffline(RWAppHelper.isOffline)
    if (!coroutineContext.isActive) return
    doWork()
    if (!coroutineContext.isActive) return
    state.value = block()
}

suspend inline fun <T : CachedNetRequest, R> T.handleRequest(
        state: MutableStateFlow<Outcome<R>?>,
        host: ActionHost? = null,
        block: T.() -> R?
) {
    state.value = Outcome.Empty
    setOffline(RWAppHelper.isOffline)
    if (!coroutineContext.isActive) return
    // With a host, the request goes through OfflineRetryableJobAction.create instead of doWork
    // directly.
    if (host != null) OfflineRetryableJobAction.create(this, host)
    else doWork()
    if (!coroutineContext.isActive) return
    // A null block result becomes a fixed failure message. A request error publishes its text, or
    // "" when the error is null.
    state.value = if (hasNoError()) {
        val result = block()
        if (result != null) Outcome.Success(result)
        else Outcome.Failure("Response was empty or malformed")
    }
    else Outcome.Failure(error ?: "")
}
