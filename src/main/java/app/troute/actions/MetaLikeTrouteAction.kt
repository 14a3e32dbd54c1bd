/*
 * Shared base for like actions. The handler is offered only for a non-local route or trip when an
 * account exists and the subclass reports the troute as not yet liked. Running it sends the
 * subclass's request through the offline-retryable runner and, on success, copies the server's
 * like count and flag onto the troute.
 */
package app.troute.actions

import actionhost.ActionHost
import app.jobs.net.V3Request
import app.storage.TrouteData
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.api.TrouteResponse

abstract class MetaLikeTrouteAction(host: ActionHost, val data: TrouteData) : TrouteAction(host, data.troute) {

    /**
     * The title shows the like count only when it is positive, and zero or null leaves no title.
     */
    override val titleText: String? = data.troute.likesCount?.takeIf { it > 0 }?.toString()

    private val actionLazy = lazy {
        if (isRouteOrTrip && !troute.isLocal && Account.get().hasAccount && isNotLikedByUser)
            ::perform
        else
            null
    }

    /**
     * The lazy value caches the first decision, so a later change to the like state does not alter
     * this instance's handler.
     */
    override val handler get() = actionLazy.value

    protected abstract val isNotLikedByUser: Boolean

    protected abstract fun createRequest(): V3Request<TrouteResponse>

    private suspend fun perform(): HandleResult {
        val request = createRequest()
        OfflineRetryableJobAction.create(request, host)

        if (request.hasNoError()) {
            request.response?.troute?.troute?.let {
                troute.likesCount = it.likesCount
                troute.likedByCurrentUser = it.likedByCurrentUser
            }
        }

        return HandleResult.fromRequest(this, request)
    }

}
