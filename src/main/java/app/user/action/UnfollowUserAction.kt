/*
 * Offers unfollowing: it deletes an existing follow that isn't blocked through an
 * offline-retryable job. The request is the same DeleteFollow as unblocking, but this covers the
 * opposite levels.
 */
package app.user.action

import actionhost.ActionHost
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import app.follow.DeleteFollow
import com.evdetor.mobile.lib.model.users.RWUser
import nl.snp.mobile.R

class UnfollowUserAction(host: ActionHost, user: RWUser): UserAction(host, user) {
    override val titleRes = R.string.unfollow
    override val successMessageRes = R.string.unfollowSuccess
    override val resultCode = R.drawable.ic_person_outline_24dp

    private val lazyAction = lazy {
        // A blocked follow is left to UnblockUserAction. Oneself or a missing follow also leaves
        // the handler null.
        follow?.takeUnless { isSelf || it.level.blocked }?.let {
            val request = DeleteFollow(it.id)
            suspend { OfflineRetryableJobAction.create(request, host); HandleResult.fromRequest(this, request) }
        }
    }
    override val handler by lazyAction
}
