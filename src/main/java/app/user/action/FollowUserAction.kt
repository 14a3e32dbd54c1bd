/*
 * Offers following a user: when allowed, the handler queues a retryable request that creates a
 * follow at the Follow level, and reports the result through HandleResult.
 */
package app.user.action

import actionhost.ActionHost
import app.follow.CreateFollow
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.users.RWUser
import nl.snp.mobile.R

class FollowUserAction(
    host: ActionHost,
    user: RWUser,
) : UserAction(host, user) {
    override val titleRes = R.string.follow
    override val successMessageRes = R.string.followSuccess
    override val resultCode = R.drawable.ic_person_add_32dp

    /**
     * Computed once on first read of handler; a null result leaves the action unavailable, which
     * happens for the current user, a user already followed, or account level 3.
     */
    private val actionLazy = lazy {
        val req = user
            // only follow if we're not already, and never users with account level 3
            .takeIf { !this.isSelf && it.following == null && it.accountLevel != 3 }?.let{ CreateFollow(it.id, Follow.Level.Follow) }
            ?: return@lazy null

        return@lazy suspend {
            OfflineRetryableJobAction.create(req, host)
            HandleResult.fromRequest(this@FollowUserAction, req)
        }
    }
    override val handler: (suspend () -> HandleResult)? by actionLazy
}
