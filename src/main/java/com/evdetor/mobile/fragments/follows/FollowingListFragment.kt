/*
 * Lists users the current user follows, with add-friend and unfollow menu actions. Its empty state
 * has a button whose tap is passed on through actionEvents for a host to collect.
 */
package com.evdetor.mobile.fragments.follows

import app.ui.EmptyState
import app.user.action.AddFriendAction
import app.user.action.UnfollowUserAction
import app.user.action.UserMenuBuilder
import actionhost.ActionHost
import com.evdetor.mobile.lib.model.users.RWUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import nl.snp.mobile.R

class FollowingListFragment : FollowListFragment() {
    override fun getCountStringRes(): Int? = R.string.numFollowing

    private val emptyState = EmptyState(
        message = R.string.emptyFollowingTitle,
        icon = R.drawable.following_empty,
        title = R.string.emptyFollowingBody,
        buttonText = R.string.emptyFollowingAction,
        onEmptyButtonClicked = { emitEmptyAction() },
    )

    override fun getEmptyState(): EmptyState = emptyState

    override val users: Flow<List<RWUser>> by lazy {
        // Only an explicit blocked == false passes; a user whose following, level or blocked flag
        // is null is dropped, unlike the followers filter, where null counts as unblocked.
        followViewModel.users.map { it.values.filter { u -> u.following?.level?.blocked == false } }
    }

    private val rowFactory: UserMenuBuilder = FollowingRowFactory()
    override fun getRowFactory(): UserMenuBuilder = rowFactory

    class FollowingRowFactory : UserMenuBuilder() {
        override fun getMenuActions(host: ActionHost, user: RWUser) = listOf(
            AddFriendAction(host, user),
            UnfollowUserAction(host, user)
        )
    }
}
