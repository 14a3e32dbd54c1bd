/*
 * Shows a user list from an activity-scoped follows view model in a RecyclerView, with a count
 * header, a progress indicator and an empty-state panel; subclasses supply the list, row actions,
 * empty state and count string. onCreate turns the users, loading and error flows into LiveData
 * observed with the fragment as lifecycle owner, then registers the action host and starts a load.
 * onViewCreated builds the adapter and empty state; resetItems then pushes the latest list and
 * calls updateLoading to toggle progress and the empty panel.
 */
package com.evdetor.mobile.fragments.follows

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.riders.RiderListAdapter
import app.ui.EmptyState
import app.user.action.UserMenuBuilder
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.model.users.RWUser
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import logging.Logger2
import nl.snp.mobile.R

abstract class FollowListFragment : BaseFragment() {
    protected lateinit var adapter: RiderListAdapter
    protected lateinit var recyclingManager: LinearLayoutManager

    /**
     * Scoped to the activity, so every list fragment in the same activity shares one view model
     * and one users map.
     */
    protected val followViewModel by activityViewModels<FollowsListViewModel>()

    protected abstract fun getRowFactory(): UserMenuBuilder
    protected abstract fun getEmptyState(): EmptyState

    protected abstract val users: Flow<List<RWUser>>
    /**
     * Lazy because followViewModel can only be resolved once the fragment is attached; onCreate is
     * the first reader.
     */
    protected open val errorFlow: Flow<String?> by lazy { followViewModel.error }
    protected abstract fun getCountStringRes(): Int?
    protected open fun getLayoutId(): Int = R.layout.fragment_recycler_with_new_empty
    protected open val loadingFlow: Flow<Boolean> by lazy { followViewModel.isLoading }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.v_list)?.also { vRecycler ->
            adapter = RiderListAdapter(requireActivity(), getRowFactory(), actionHost)
            recyclingManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            vRecycler.adapter = adapter
            vRecycler.layoutManager = recyclingManager
        }

        getEmptyState().bind(view.findViewById<ViewGroup>(R.id.v_empty), requireActivity())

        // On a recreated view the LiveData still holds the last list, so this refills the new
        // adapter; before the first emission the value is null and this returns early.
        resetItems()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // LiveData observers only fire once the fragment is started, which comes after
        // onViewCreated, so the adapter exists by the first callback.
        lastUsers = observeFlow(users) { resetItems() }
        lastLoading = observeFlow(loadingFlow) { updateLoading() }
        // Errors are only logged; a null value means no error.
        lastError = observeFlow(errorFlow) { error ->
            if (error != null) Logger2.i("i${javaClass.simpleName} onError: $error")
        }

        followViewModel.addHost(actionHost)
        followViewModel.refreshFollows(actionHost)
    }

    // observe for as long as this fragment's lifecycle is active
    protected fun <T : Any?> observeFlow(flow: Flow<T>, observer: (T) -> Unit): LiveData<T> {
        val liveData = flow.asLiveData(lifecycleScope.coroutineContext)
        liveData.observe(this) { observer(it) }
        return liveData
    }

    private lateinit var lastUsers: LiveData<List<RWUser>>

    private lateinit var lastLoading: LiveData<Boolean>

    private lateinit var lastError: LiveData<String?>

    private fun resetItems() {
        val followList = lastUsers.value ?: return

        Logger2.i("${javaClass.simpleName}: resetItems: ${followList.size}")

        adapter.riders = followList

        // The header is set only for a non-empty list with a count string: 3 riders give
        // getString(res, 3), while an empty list or a null resource clears it with null.
        val headerText = let {
            if (followList.count() > 0) {
                val headerStringResId = getCountStringRes()
                headerStringResId?.let {
                    getString(headerStringResId, followList.size)
                }
            } else {
                null
            }
        }
        adapter.setHeaderText(headerText)

        updateLoading()
    }

    private fun updateLoading() {
        // Before any emission the value is null, which counts as not loading.
        val loading = lastLoading.value ?: false
        if (loading) {
            showProgress("FollowListFragment.Loading")
        } else {
            hideProgress("FollowListFragment.Loading")
        }

        // The empty panel shows only when there are no rows and nothing is loading, so it stays
        // hidden during a fetch.
        view?.findViewById<View>(R.id.v_empty)?.visibility =
            if (adapter.riders.isEmpty() && !loading) View.VISIBLE else View.GONE
    }

    /**
     * Conflated: taps made before a collector reads collapse into one pending event, and trySend
     * never suspends.
     */
    private val emptyActionChannel: Channel<Unit> = Channel(Channel.CONFLATED)
    val actionEvents: ReceiveChannel<Unit> get() = emptyActionChannel
    protected fun emitEmptyAction() { emptyActionChannel.trySend(Unit) }

    /**
     * Behaves like the empty-action channel, so repeated requestReload calls coalesce into one
     * pending event.
     */
    private val reloadChannel: Channel<Unit> = Channel(Channel.CONFLATED)
    val reloadEvents: ReceiveChannel<Unit> get() = reloadChannel
    protected fun requestReload() { reloadChannel.trySend(Unit) }

    override fun onRefresh() {
        // Same refresh call as in onCreate, but with true as the second argument.
        followViewModel.refreshFollows(actionHost, true)
    }

    companion object
}
