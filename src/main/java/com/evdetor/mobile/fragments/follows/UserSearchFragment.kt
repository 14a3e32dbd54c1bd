/*
 * Provides a user search screen built on the follow list. Typing waits 250 ms after the last
 * keystroke, then passes the query to the view model, and any earlier pending search is cancelled.
 * The list, loading and error flows each combine the base list's stream with the search view
 * model's stream. More results are requested on scroll, and each time search loading turns false,
 * once fewer than four rows remain past the last visible one. The back callback is enabled only
 * between onResume and onPause, and calls requestReload.
 */
package com.evdetor.mobile.fragments.follows

import app.user.action.FollowUserAction
import app.user.action.UserMenuBuilder
import actionhost.ActionHost
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.SearchListBinding
import com.evdetor.mobile.fragments.ShareQrFragment
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.users.RWUser
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import nl.snp.mobile.R
import app.ui.EmptyState

class UserSearchFragment : FollowListFragment() {
	private val viewModel: UserSearchViewModel by viewModels()

	private val layoutResId = R.layout.fragment_user_search
	override fun getLayoutId() = layoutResId

	private val defaultEmptyState = EmptyState.default
	override fun getEmptyState() = defaultEmptyState

	// Shows the list error and the search error together, one per line
	override val errorFlow: Flow<String?> by lazy {
		// Emits null when neither side has an error, so an empty string never reaches the view.
		combine(super.errorFlow, viewModel.queryErrors) { listError, queryError ->
			listOfNotNull(listError, queryError).takeIf { it.isNotEmpty() }?.joinToString("\n")
		}
	}

	override val loadingFlow: Flow<Boolean> by lazy {
		// Reports loading while either the list or the search is busy.
		combine(super.loadingFlow, viewModel.loading) { listLoading, searchLoading ->
			listLoading || searchLoading
		}
	}

	// Replaces each search result with its updated copy, if there is one
	override val users: Flow<List<RWUser>> by lazy {
		// didFollowMap is looked up by user id. Users missing from it keep the search result's own
		// copy, and the order always follows the search results.
		combine(followViewModel.users, viewModel.users) { didFollowMap, users ->
			users.map { user -> didFollowMap[user.id] ?: user }
		}
	}

	private val userAdapter = object : UserMenuBuilder() {
		override fun getPrimaryAction(host: ActionHost, user: RWUser) =
			FollowUserAction(actionHost, user)
	}

	override fun getRowFactory(): UserMenuBuilder = userAdapter

	/**
	 * A non-empty query gives null here. Only an empty query shows the suggestions label.
	 */
	override fun getCountStringRes() =
		if (viewModel.query.isEmpty()) {
			R.string.suggestions
		} else {
			null
		}

	/**
	 * Starts disabled, so it doesn't take the back press until onResume enables it.
	 */
	private val backCallback = object : OnBackPressedCallback(false) {
		override fun handleOnBackPressed() {
			requestReload()
		}
	}

	override fun onResume() {
		super.onResume()
		backCallback.isEnabled = true
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Registered with this fragment as lifecycle owner, so the dispatcher drops it when the
		// fragment is destroyed.
		requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
		// Re-checks the list end after each search load finishes, so a short page can trigger
		// further loads without any scrolling.
		observeFlow(viewModel.loading) {
			if (!it) {
				loadMoreIfNeeded()
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val binding = SearchListBinding.bind(view)
		binding.search.addTextChangedListener(queryWatcher)
		val displayName = Account.get().displayName.takeUnless { it.isNullOrBlank() }
			?: getString(R.string.home)
		binding.showCode.setOnClickListener {
			ShareQrFragment.createShareIntent(Account.get().shareUrl, displayName)
				.let { intent -> ShareQrFragment.startShareActivity(requireActivity(), intent) }
		}
		binding.list.addOnScrollListener(scrollListener)
	}

	override fun onPause() {
		super.onPause()
		backCallback.isEnabled = false
	}

	private var searchJob: Job? = null
	private val queryWatcher = object : TextWatcher {
		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onQueryChanged(s.toString())
		override fun afterTextChanged(s: Editable?) = Unit
	}

	fun onQueryChanged(query: String) {
		// Cancelling the previous job drops a query whose 250 ms delay hasn't elapsed, so only the
		// text present when typing pauses reaches setQuery.
		searchJob?.cancel()
		searchJob = lifecycleScope.launch {
			// Wait for typing to pause before searching
			delay(250)
			viewModel.setQuery(query, actionHost)
		}
	}

	private val scrollListener = object : RecyclerView.OnScrollListener() {
		override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) = loadMoreIfNeeded()
	}

	fun loadMoreIfNeeded() {
		val lm = recyclingManager
		// Fetch more once the last visible row is close to the end of the list
		val shouldLoadMore = lm.itemCount - lm.findLastVisibleItemPosition() < 4
		if (shouldLoadMore) viewModel.loadMore(actionHost)
	}
}
