/*
 * Offers "remove from friends": when the user is a friend, it lowers the follow to the plain
 * Follow level through an offline-retryable job and returns the request's result.
 */
package app.user.action

import actionhost.ActionHost
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import app.follow.UpdateFollowLevel
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.users.RWUser
import nl.snp.mobile.R

class RemoveFriendAction(host: ActionHost, user: RWUser): UserAction(host, user) {
    override val titleRes = R.string.removeFromFriends
    override val successMessageRes = R.string.removeFriendSuccess
    override val resultCode = R.drawable.ic_remove_circle_24dp

    /**
     * Built once, on first read of handler. It stays null for oneself, when there is no follow, or
     * when the level isn't Friend.
     */
    private val lazyAction = lazy {
        follow?.takeUnless { isSelf || it.level != Follow.Level.Friend }?.let {
            val request = UpdateFollowLevel(it.id, Follow.Level.Follow)
            suspend { OfflineRetryableJobAction.create(request, host); HandleResult.fromRequest(this, request) }
        }
    }
    override val handler by lazyAction
}
