/*
 * Lists the users from the follows view model whose following level is Friend, and supplies the
 * base list fragment with the count string, the empty state and the row builder.
 */
package com.evdetor.mobile.fragments.follows

import app.ui.EmptyState
import app.user.action.UserMenuBuilder
import com.evdetor.mobile.lib.model.Follow
import kotlinx.coroutines.flow.map
import nl.snp.mobile.R

class FriendsListFragment : FollowListFragment() {
    private val titleRes = R.string.num_friends
    private val emptyState = EmptyState(
        message = R.string.emptyFriendsTitle,
        icon = R.drawable.friends_empty,
        title = R.string.emptyFriendsBody,
        buttonText = R.string.emptyFriendsAction,
        onEmptyButtonClicked = ::emitEmptyAction
    )

    class FriendsEmptyStateHandler : UserMenuBuilder()

    /**
     * Lazy, so followViewModel is read only on the first access of users, not at construction.
     * Each new map emitted is filtered again.
     */
    private val usersProvider = lazy {
        followViewModel.users.map { userMap ->
            userMap.values.filter { it.following?.level == Follow.Level.Friend }
        }
    }

    override fun getRowFactory(): UserMenuBuilder = emptyStateHandler

    override fun getEmptyState() = emptyState
    override fun getCountStringRes() = titleRes
    override val users get() = usersProvider.value

    private val emptyStateHandler = FriendsEmptyStateHandler()
}
