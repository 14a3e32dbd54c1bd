/*
 * Loads a user profile and the follows between that user and the signed-in account, exposing the
 * user, a loading flag and an error message as read-only live data. loadUser runs on the IO
 * dispatcher in viewModelScope. It fetches the profile, then the follow list, and merges matching
 * follows into the user. A caught UserLoadException still lets it post whatever user it got and
 * clear loading. removeFollowing and updateFollow later patch the user's following field. The init
 * block swaps in the account's user whenever the account observable emits the same id. All writes
 * use postValue, so a read just after a write may still see the old value.
 */
package com.evdetor.mobile.fragments

import actionhost.ActionHost
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.FollowData
import com.evdetor.mobile.lib.model.api.FollowsResponse
import com.evdetor.mobile.lib.model.users.RWUser
import com.evdetor.mobile.lib.util.MutableValueLiveData
import com.evdetor.mobile.lib.util.ValueLiveData
import app.follow.ListFollows
import app.jobs.net.ProfileRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import logging.Logger2
import nl.snp.mobile.R
import app.resources2.AppUtils

class UserProfileViewModel : ViewModel() {
    /**
     * Without a message it uses the generic error string, as for a missing user or follows
     * response.
     */
    private class UserLoadException(message: String = AppUtils.getString(R.string.generic_error)) : RuntimeException(message)

    private val userState = MutableValueLiveData<RWUser?>(null)
    private val loadingState = MutableValueLiveData(false)
    private val errorState = MutableValueLiveData<String?>(null)

    /**
     * The mutable holders are exposed through read-only types, so only this class can post values.
     */
    val user = userState as ValueLiveData<RWUser?>
    val loading = loadingState as ValueLiveData<Boolean>
    val error = errorState as ValueLiveData<String?>

    private var loadJob: Job? = null

    fun loadUser(userId: String?, host: ActionHost, refresh: Boolean = false) {
        if (userId == null) return Logger2.warn("loadUser: Attempted to load null user - bailing")
        // refresh bypasses only this same-user check; an active job still blocks the call below.
        if (userState.value?.id == userId && !refresh) return Logger2.info("loadUser: Already loaded user $userId - bailing")
        if (loadJob?.isActive == true) return Logger2.info("loadUser: Already loading - bailing")
        // Non-numeric or non-positive ids are skipped: "abc" maps to 0 and fails.
        if ((userId.toIntOrNull() ?: 0) <= 0) return Logger2.info("loadUser: not loading invalid user id")

        errorState.postValue(null)
        loadingState.postValue(true)
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            var userResult: RWUser? = null
            try {
                val job = ProfileRequest(userId)
                // The job's error and result are read right after create returns, so this relies
                // on create having run the job.
                OfflineRetryableJobAction.create(job, host)
                job.error?.also { throw UserLoadException(it) }
                var user = job.getUser() ?: throw UserLoadException()
                // Kept before the follows request, so a follows failure still posts the bare
                // profile along with the error.
                userResult = user
                val followsJob = ListFollows(false, user)
                OfflineRetryableJobAction.create(followsJob, host)
                followsJob.error?.also { throw UserLoadException(it) }
                val follows = (followsJob.response as FollowsResponse?)?.results ?: throw UserLoadException()
                user = applyFollows(user, follows)
                userResult = user
            } catch(e: UserLoadException) {
                Logger2.error(e)
                errorState.postValue(e.message)
            }
            userState.postValue(userResult)
            loadingState.postValue(false)
        }
    }

    /**
     * following holds the account's follow of this user and followedBy this user's follow of the
     * account. Only entries with the user's followType count, and a later match overwrites an
     * earlier one. With accountId 5 and followId 9, an entry with userId 5 and itemId 9 sets
     * following. With no match the user is returned unchanged, keeping any follow fields it had.
     */
    private fun applyFollows(user: RWUser, followData: List<FollowData>): RWUser {
        val accountId = Account.get().id
        val userId = user.followId

        var following: Follow? = null
        var followedBy: Follow? = null
        followData.filter { it.itemType == user.followType }.forEach {
            if(it.userId == accountId && it.itemId == userId) following = Follow(it)
            else if(it.userId == userId && it.itemId == accountId) followedBy = Follow(it)
        }

        return if(following == null && followedBy == null) {
            user
        } else user.copy(
            following = following,
            follower = followedBy
        )
    }

    /**
     * Clears following only if its id equals followId; any other id leaves the user as is.
     */
    fun removeFollowing(followId: String) {
        val id = userState.value?.following?.id
        if(id == followId) {
            userState.postValue(userState.value?.copy(
                following = null
            ))
        }
    }

    /**
     * False when no user is loaded or the follow is not the account's follow of this user's
     * followType and followId.
     */
    private fun matchesCurrentFollow(follow: Follow): Boolean {
        return userState.value?.let { user ->
            follow.userId == Account.get().id && follow.itemType == user.followType && follow.itemId == user.followId
        } == true
    }

    fun updateFollow(follow: Follow) {
        if(matchesCurrentFollow(follow))
            userState.postValue(userState.value?.copy(following = follow))
    }

    /**
     * Collected in viewModelScope, so it stops when the view model is cleared; other accounts'
     * emissions are filtered out.
     */
    init {
        Account.observable
            .filter { userState.value?.id == it.id }
            .onEach { userState.postValue(it.asUser) }
            .launchIn(viewModelScope)
    }
}
