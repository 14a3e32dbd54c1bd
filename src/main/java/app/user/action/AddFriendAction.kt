/*
 * Promotes a followed user to friend: the handler exists only for someone else already at the
 * Follow level, and running it queues a retryable level update and reports its result.
 */
package app.user.action

import actionhost.ActionHost
import app.follow.UpdateFollowLevel
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.users.RWUser
import nl.snp.mobile.R

class AddFriendAction(
    host: ActionHost,
    user: RWUser,
) : UserAction(host, user) {
    override val titleRes: Int = R.string.addToFriends
    override val successMessageRes: Int = R.string.addFriendSuccess
    override val resultCode: Int = R.drawable.ic_person_add_32dp

    /**
     * Computed once, on first read of handler, so the follow state seen then decides whether this
     * instance ever offers the action.
     */
    private val actionLazy = lazy {
        // only add to friends if we are following them
        val existingFollow = this.follow?.takeIf { !this.isSelf && it.level == Follow.Level.Follow }
            ?: return@lazy null

        val req = UpdateFollowLevel(existingFollow.id, Follow.Level.Friend)
        return@lazy suspend {
            OfflineRetryableJobAction.create(req, host)
            HandleResult.fromRequest(this@AddFriendAction, req)
        }
    }

    override val handler: (suspend () -> HandleResult)? by actionLazy
}
