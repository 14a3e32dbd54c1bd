/*
 * Builds the user menu as a fixed, ordered list of eight actions for one host and user; the class
 * is open so subclasses can replace the list.
 */
package app.user.action

import actionhost.ActionHost
import com.evdetor.mobile.lib.model.users.RWUser

open class UserActionSet : UserMenuBuilder() {
    override fun getMenuActions(host: ActionHost, user: RWUser): List<UserAction> = listOf(
        FollowUserAction(host, user),
        AddFriendAction(host, user),
        RemoveFriendAction(host, user),
        UnfollowUserAction(host, user),
        BlockAction(host, user),
        UnblockUserAction(host, user),
        ReportSpamAction(host, user),
        ReportHarassmentAction(host, user)
    )
}
