/*
 * Keeps a map of users keyed by id, where each user carries the follow from the current account to
 * them and the follow from them to the account, and exposes it with loading and error flags as
 * read-only flows. refreshFollows loads the full list once through ListFollows. After that, action
 * events from each registered ActionHost patch the map when follows are created, changed or
 * deleted. Every change copies the current map, edits the copy and writes it back, so collectors
 * receive a new map each time.
 */
package com.evdetor.mobile.fragments.follows

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.follow.CreateFollow
import app.follow.DeleteFollow
import app.follow.ListFollows
import app.follow.UpdateFollowLevel
import app.user.action.UserAction
import actionhost.ActionHost
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.api.FollowResponse
import com.evdetor.mobile.lib.model.api.FollowsResponse
import com.evdetor.mobile.lib.model.users.RWUser
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class FollowsListViewModel : ViewModel() {
    private val usersState = MutableStateFlow<Map<String, RWUser>>(emptyMap())
    val users: StateFlow<Map<String, RWUser>> = usersState.asStateFlow()

    private val loadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = loadingState.asStateFlow()

    private val errorState = MutableStateFlow<String?>(null)

    val error: StateFlow<String?> = errorState.asStateFlow()

    private val currentUserId = Account.get().id

    private var loaded = false

    /**
     * Only user-type follows count. A follow made by the current account sets "following" on its
     * target user, and a follow aimed at the current account sets "follower" on its author. Users
     * not already in the map are skipped.
     */
    private fun applyFollowToUsers(follow: Follow, map: MutableMap<String, RWUser>) {
        when {
            (follow.itemType != Follow.Type.User) -> return
            (currentUserId == follow.userId) -> map[follow.itemId]?.let { map[follow.itemId] = it.copy(following = follow) }
            (currentUserId == follow.itemId) -> map[follow.userId]?.let { map[follow.userId] = it.copy(follower = follow) }
        }
    }


    private val hosts = mutableSetOf<ActionHost>()


    /**
     * ActiveJobs passes all its requests, StartJobs passes only those without an error, and
     * ErrorResult passes none. Each remaining request is routed by its type to the delete or
     * update handler.
     */
    private fun onActionResult(result: Action.HandleResult) {
        if (result.action !is UserAction) return

        val requests = when (result) {
            is Action.HandleResult.ActiveJobs -> result.requests
            is Action.HandleResult.StartJobs -> result.requests?.filter { it.hasNoError() } ?: emptyList()
            is Action.HandleResult.ErrorResult -> emptyList()
        }
        //If an action that we care about has completed, we should update local state here
        for (request in requests) {
            when (request) {
                is DeleteFollow -> {
                    onFollowDeleted(request.followId)
                }
                is CreateFollow -> {
                    // The action's user is passed so that a user not yet in the map can be added
                    // before the follow is applied.
                    onFollowUpdated(request.response, (result.action as UserAction).user)
                }
                is UpdateFollowLevel -> {
                    onFollowUpdated(request.response, (result.action as UserAction).user)
                }
                else -> {}
            }
        }
    }

    private fun onFollowDeleted(followId: String) {
        Logger2.log("onFollowDeleted: $followId")
        val mutableUserMap = usersState.value.toMutableMap()
        val others = mutableListOf<String>()

        // For example, if a user has follower A and following B and A is deleted, the user stays
        // with only B. If A was the user's only link, the user leaves the map.
        mutableUserMap.forEach { (userId, user) ->
            val matchesFollower = user.follower?.id == followId
            val matchesFollowing = user.following?.id == followId

            if (matchesFollower || matchesFollowing) {
                val dummyUser = user.copy(
                    follower = user.follower?.takeUnless { matchesFollower },
                    following = user.following?.takeUnless { matchesFollowing }
                )

                if (dummyUser.follower == null && dummyUser.following == null) {
                    //Remove if this follow was the last relationship
                    others.add(userId)
                } else {
                    //Otherwise, strip in place
                    mutableUserMap[userId] = dummyUser
                }
            }
        }

        // Removal waits until the loop ends, because removing entries from a map while iterating
        // over it throws, whereas replacing a value does not.
        if (others.isNotEmpty()) others.forEach { mutableUserMap.remove(it) }

        usersState.value = mutableUserMap
    }

    private fun onFollowUpdated(response: FollowResponse?, user: RWUser) {
        response?.follow
            ?.let { Follow(it) }
            ?.let { follow ->
                Logger2.log("onFollowUpdated: $follow")
                usersState.value.toMutableMap().let { mutableMap ->

                    if(!mutableMap.contains(user.id)) mutableMap[user.id] = user
                    applyFollowToUsers(follow, mutableMap)

                    usersState.value = mutableMap
                }
            }
    }

    /**
     * Users come from the RWUser entries in the response extras. Returns null when either the
     * users or the results are missing, and the caller turns that into an empty map.
     */
    private fun mapFollowsResponse(response: FollowsResponse): Map<String, RWUser>? {
        val userMap = (response.extras?.extras?.get(RWUser::class.java)
            ?.values
            ?.toList() as? List<RWUser>)
            ?.associate { it.id to it }
            ?.toMutableMap()

        val follows = response.results?.map { Follow(it) }

        if (userMap == null || follows == null) return null

        follows.forEach { follow -> applyFollowToUsers(follow, userMap) }

        return userMap
    }

    private var refreshJob: Job? = null

    override fun onCleared() {
        super.onCleared()
        hosts.clear()
    }

    fun refreshFollows(
        host: ActionHost,
        refresh: Boolean = false
    ) {
        // A refresh that is already running is not started again, and once loaded, only refresh =
        // true reloads.
        if (refreshJob?.isActive == true) {
            Logger2.log("refreshFollows: Already refreshing, bailing")
            return
        }
        if (loaded && !refresh) {
            Logger2.log("refreshFollows: Already loaded follows, bailing")
            return
        }
        loadingState.value = true
        errorState.value = null
        refreshJob = viewModelScope.launch(Dispatchers.IO) {
            val request = ListFollows()
            OfflineRetryableJobAction.create(request, host)

            // On error the users map is left as it was and loaded stays unchanged, so a later call
            // without refresh still retries if nothing has loaded yet.
            request.error ?.let {
                errorState.value = it
                loadingState.value = false
                return@launch
            }

            val userMap = request.response?.let { mapFollowsResponse(it) } ?: emptyMap()
            // A response that yields no users still counts as loaded, with an empty map.
            loaded = true
            usersState.value = userMap
            loadingState.value = false
        }
    }

    /**
     * The set keeps a host from being subscribed twice. The collection runs in viewModelScope, so
     * it stops when the view model is cleared.
     */
    fun addHost(host: ActionHost) {
        if(hosts.add(host)) {
            host.getActionEvents()
                .onEach(::onActionResult)
                .launchIn(viewModelScope)
        }
    }
}
