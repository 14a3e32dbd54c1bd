/*
 * Offers unblocking: for a follow whose level counts as blocked, it deletes the follow record
 * through an offline-retryable job and returns the request's result.
 */
package app.user.action

import actionhost.ActionHost
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import app.follow.DeleteFollow
import com.evdetor.mobile.lib.model.users.RWUser
import nl.snp.mobile.R

class UnblockUserAction(host: ActionHost, user: RWUser): UserAction(host, user) {
    override val titleRes = R.string.unblock
    override val successMessageRes = R.string.unblockSuccess
    override val resultCode = R.drawable.ic_unblock_24dp

    /**
     * Null for oneself, when there is no follow, or when the level isn't blocked. The value is
     * evaluated once, on first access.
     */
    private val lazyAction = lazy {
        follow?.takeUnless { isSelf || !it.level.blocked }?.let {
            val request = DeleteFollow(it.id)
            suspend { OfflineRetryableJobAction.create(request, host); HandleResult.fromRequest(this, request) }
        }
    }
    override val handler by lazyAction
}
