/*
 * Shows a user profile, either the signed-in account's own or the user named by the hosting
 * activity's label. onCreate connects the view model's LiveData to the views, collects action
 * results from actionHost on the main thread and requests the user, and every resume asks for a
 * refresh. bindUser fills the views: on the own profile it lists goal participants and hides the
 * actions row, otherwise it builds a UserMenu through ProfileActionFactory and keeps it in
 * userAction for the click handlers. Finished follow jobs are passed back to the view model, and
 * bindUser, populateGoals and onViewCreated return early while binding is null.
 */
package com.evdetor.mobile.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import app.actions.misc.ShowActionsDialogAction
import app.follow.CreateFollow
import app.follow.DeleteFollow
import app.follow.UpdateFollowLevel
import app.jobs.net.V3Request
import app.resources2.AppUtils
import app.selection.Labeled
import app.ui.ImageLoader
import app.ui.binding.UserProfileBinding
import app.user.action.FollowUserAction
import app.user.action.UserAction
import app.user.action.UserActionSet
import app.user.action.UserMenuBuilder
import actionhost.ActionHost

import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.activity.EditProfileActivity
import com.evdetor.mobile.activity.goals.ViewGoalActivity
import com.evdetor.mobile.adapter.GoalParticipantAdapter
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.FollowData
import com.evdetor.mobile.lib.model.api.FollowResponse
import com.evdetor.mobile.lib.model.goals.GoalParticipant
import com.evdetor.mobile.lib.model.users.RWUser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

import nl.snp.mobile.R

class UserProfileFragment : BaseFragment() {
    private val viewModel by viewModels<UserProfileViewModel>()
    private val actionFactory = ProfileActionFactory()

    private var binding: UserProfileBinding? = null
    private var userAction: UserMenuBuilder.UserMenu? = null

    /**
     * The hosting activity's label when it implements Labeled, else the signed-in account's id,
     * else null. Being lazy, it is read once, on its first use in onCreate.
     */
    private val userId: String? by lazy {
        when (val activity = activity) {
            is Labeled -> activity.label
            else -> Account.get().takeIf { it.hasAccount }?.id
        }
    }
    /**
     * Also computed once, so signing in or out later does not change it for this fragment's
     * lifetime.
     */
    private val isSelf: Boolean by lazy {
        val account = Account.get().takeIf { it.hasAccount }
        userId != null && account != null && account.id == userId
    }

    fun getShareIntent(): Intent {
        val uri = "https://rides.example/users/$userId"
        val user = viewModel.user.value
        // The title falls back to "User" until the view model holds a loaded user.
        val title = getString(R.string.view_plus, user?.name ?: "User")
        return ShareQrFragment.createShareIntent(uri, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Null users are skipped, so the views keep the last bound user.
        viewModel.user.observe(this) { user -> user?.also(::bindUser) }
        viewModel.loading.observe(this) { if (it) showLoading() else hideLoading() }
        // Each error value is handed to onAccountIdChanged as an id.
        viewModel.error.observe(this, ::onAccountIdChanged)

        // Collection is tied to lifecycleScope and ends with the fragment. Dispatch moves to Main
        // because dispatchActions touches the view model.
        actionHost.getActionEvents()
            .onEach { result -> withContext(Dispatchers.Main) { dispatchActions(result) } }
            .launchIn(lifecycleScope)

        // A plain load. onResume follows with a refreshing load, so a first display issues both
        // requests.
        viewModel.loadUser(userId, host = actionHost)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_user_profile, menu)
        // Edit is shown only with an account and when the loaded user's own isSelf flag is true.
        // bindUser invalidates the options menu, so this check runs again after each bind.
        val visible = Account.get().hasAccount && viewModel.user.value?.isSelf == true
        menu.findItem(R.id.edit_profile).isVisible = visible
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = UserProfileBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vb = binding ?: return
        rideInProgress?.setInProgressView(vb.rideInProgressContainer)

        // actionButton carries the primary action set by updateUserActions. followButton and
        // shareButton both open the full actions dialog.
        vb.actionButton.setOnClickListener(::onFollowClick)
        vb.followButton.setOnClickListener(::onActionClick)
        vb.shareButton.setOnClickListener(::onSecondaryActionClick)
    }

    override fun onResume() {
        super.onResume()
        onRefresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released so the destroyed view hierarchy is not held. Observers that fire later then
        // find binding null and return early.
        binding = null
    }

    override fun isRideInProgressEnabled(): Boolean {
        return isSelf
    }

    override fun onRefresh() {
        viewModel.loadUser(userId, host = actionHost, refresh = true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.edit_profile -> {
                activity?.also {
                    // When detached, nothing is started, but the item still counts as handled.
                    val intent = AppUtils.newActivityIntent(EditProfileActivity::class.java)
                    it.startActivity(intent)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onAccountIdChanged(id: String?) {
        // Rebinds from the account's own user object only on the own profile and for a non-null
        // value.
        if (id != null && isSelf) {
            bindUser(Account.get().asUser)
        }
    }

    private fun dispatchActions(result: Action.HandleResult) {
        // Any error result yields no jobs, and a StartJobs with null requests yields an empty list
        // through orEmpty.
        val jobs: Iterable<RWAsyncJob> = when (result) {
            is Action.HandleResult.StartJobs -> result.requests.orEmpty()
            // Of a partial result only the jobs that succeeded are handled
            is Action.HandleResult.ActiveJobs -> result.requests.filter { it.hasNoError() } ?: emptyList()
            is Action.HandleResult.ErrorResult -> emptyList()
        }
        jobs.forEach {
            // Job types other than the three follow requests are ignored. The cast to
            // V3Request<FollowResponse> is unchecked.
            when(it) {
                is DeleteFollow -> viewModel.removeFollowing(it.followId)
                is CreateFollow, is UpdateFollowLevel -> handleFollowResponse(it as V3Request<FollowResponse>)
            }
        }
    }

    private fun bindUser(user: RWUser) {
        val vb = binding ?: return

        vb.userAvatar.userId = user.id
        vb.userAvatar.restoreDefaultWalkType()
        ImageLoader.loadUrl(user.photoUrl).into(vb.photo)

        // The title is set only when the activity is Labeled, the same case in which userId comes
        // from its label.
        activity?.takeIf { it is Labeled }?.title = user.name
        vb.userName.text = user.name
        vb.userLocation.setTextOrHide(user.displayLocation)
        vb.userDescription.setTextOrHide(user.description)
        vb.memberSince.text = getString(R.string.member_since, user.memberSince)

        // userAction is cleared on the own profile, so the click handlers do nothing there.
        if(isSelf) {
            populateGoals()
            vb.actionsRow.visibility = View.GONE
            userAction = null
        } else {
            vb.actionsRow.visibility = View.VISIBLE
            val menu = actionFactory.buildMenu(user, actionHost)
            vb.updateUserActions(menu, user)
            userAction = menu
        }

        // Triggers onCreateOptionsMenu again so the edit item tracks the user just bound.
        activity?.invalidateOptionsMenu()
    }

    private fun UserProfileBinding.updateUserActions(menu: UserMenuBuilder.UserMenu, user: RWUser) {
        // A non-null primary action means the user is not followed (see ProfileActionFactory), so
        // its title goes on actionButton. Otherwise followButton shows the existing follow's
        // state.
        with(menu.primaryAction) {
            if (this != null) {
                actionButton.text = getTitle()
                actionButton.visibility = View.VISIBLE
                followButton.visibility = View.GONE
            } else {
                // The value is null when following or its level is null. That case shows the
                // empty_string resource.
                followButton.text = when (user.following?.level?.blocked) {
                    true -> getString(R.string.blocked)
                    false -> getString(R.string.following)
                    null -> getString(R.string.empty_string)
                }
                actionButton.visibility = View.GONE
                followButton.visibility = View.VISIBLE
            }
        }
    }

    private fun TextView.setTextOrHide(text: String?) {
        // Null and empty text both hide the view, and the view is made visible again on the next
        // non-empty value.
        if (text != null && text.isNotEmpty()) {
            setText(text)
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }

    private fun populateGoals() {
        val vb = binding ?: return
        val account = Account.get()
        val participants = account.relevantGoalParticipants
        vb.goalsSection.visibility = if (participants.isNotEmpty()) View.VISIBLE else View.GONE
        // Rows are cleared before re-adding, so repeated binds do not duplicate them. When the
        // list is empty, the section is hidden and its old rows stay in place.
        if (participants.isNotEmpty()) {
            vb.goalsList.removeAllViews()
            val adapter = GoalParticipantAdapter(participants, GoalParticipantAdapter.Mode.Profile)
            val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            // Each row comes from the adapter's getView with no recycled view and is added
            // straight to the LinearLayout. Each row gets a click handler bound to its own
            // participant.
            for (itemId in 0 until adapter.count) {
                val item = adapter.getView(itemId, null, vb.goalsList)
                val participant = adapter.getItem(itemId) as GoalParticipant
                item.setOnClickListener { onGoalClick(participant, it) }
                vb.goalsList.addView(item, layoutParams)
            }
        }
    }

    private fun handleFollowResponse(result: V3Request<FollowResponse>?): FollowData? {
        // A null at any step (request, response or follow) skips the view model update and returns
        // null.
        return result
                ?.response
                ?.follow
                ?.also { viewModel.updateFollow(Follow(it)) }
    }

    private fun onFollowClick(view: View) {
        // Does nothing when there is no menu or the menu has no primary action.
        userAction?.primaryAction?.start()
    }

    private fun onActionClick(view: View) {
        launchUserAction()
    }

    private fun onSecondaryActionClick(view: View) {
        launchUserAction()
    }

    private fun launchUserAction() {
        // Shows every menu action in a dialog, and only when a menu was built for another user.
        userAction?.also { menu ->
            ShowActionsDialogAction(actionHost, menu.menuActions)
                .start()
        }
    }

    private fun onGoalClick(participant: GoalParticipant, view: View) {
        val id = participant.goal?.id
        // Participants without a goal id are not clickable targets; the tap is ignored.
        if (id != null) {
            val intent = ViewGoalActivity.createIntent(id)
            startActivity(intent)
        }
    }

    private class ProfileActionFactory : UserActionSet() {
        /**
         * Follow is offered only when the user has no follow record. Any existing record, blocked
         * included, gives no primary action.
         */
        override fun getPrimaryAction(host: ActionHost, user: RWUser): UserAction? {
            return when (user.following) {
                null -> FollowUserAction(host, user)
                else -> null
            }
        }
    }
}
