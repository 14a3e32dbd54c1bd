/*
 * Lists users who follow the current user, leaving out those marked blocked, with a follow primary
 * action and a menu offering follow and block. The list is recomputed from the shared view model's
 * user map each time it emits.
 */
package com.evdetor.mobile.fragments.follows

import app.ui.EmptyState
import app.user.action.BlockAction
import app.user.action.FollowUserAction
import app.user.action.UserMenuBuilder
import actionhost.ActionHost
import com.evdetor.mobile.lib.model.users.RWUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import nl.snp.mobile.R

class FollowersListFragment : FollowListFragment() {
    override fun getCountStringRes(): Int? = R.string.numFollowers

    private val emptyState = EmptyState(
        message = R.string.emptyFollowersTitle,
        icon = R.drawable.followers_empty,
        title = R.string.emptyFollowersBody,
        hideButton = true,
    )

    override fun getEmptyState(): EmptyState = emptyState

    override val users: Flow<List<RWUser>> by lazy {
        // Keeps users with a follower record whose following level is not marked blocked; a
        // missing following or level counts as unblocked, so a follower never followed back still
        // appears.
        followViewModel.users.map { it.values.filter {
                u -> u.follower != null && u.following?.level?.blocked != true
        } }
    }

    private val rowFactory: UserMenuBuilder = FollowersRowFactory()
    override fun getRowFactory(): UserMenuBuilder = rowFactory

    class FollowersRowFactory : UserMenuBuilder() {
        override fun getMenuActions(host: ActionHost, user: RWUser) = listOf(
            FollowUserAction(host, user),
            BlockAction(host, user)
        )

        /**
         * Tapping a row runs the same follow action that is offered first in the menu.
         */
        override fun getPrimaryAction(host: ActionHost, user: RWUser) = FollowUserAction(host, user)
    }
}
