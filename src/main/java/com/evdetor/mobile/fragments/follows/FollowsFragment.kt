/*
 * Library screen with three tabs of follow lists and an overlay user search on top. The Tabs enum
 * supplies each tab's title and fragment factory by position. Every list fragment built here gets
 * its event channels hooked up: an action event opens the search, and a reload event closes it.
 * Showing the search saves the activity title, hides the options menu and adds a
 * UserSearchFragment into the v_overlay_content container. Hiding it undoes each of those steps.
 */
package com.evdetor.mobile.fragments.follows

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import com.evdetor.mobile.fragments.troutes.LibraryFragment
import com.evdetor.mobile.lib.util.receiveWhileOpen
import kotlinx.coroutines.Dispatchers
import logging.Logger2
import nl.snp.mobile.R

class FollowsFragment : LibraryFragment() {
    /**
     * Declaration order fixes the tab positions. addTabs and createFragment both iterate values(),
     * so titles and fragments line up, and a position outside 0..2 throws.
     */
    private enum class Tabs(@StringRes val titleRes: Int, val makeFrag: () -> FollowListFragment) {
        Following(R.string.following, {FollowingListFragment()}),
        Followers(R.string.followers, {FollowersListFragment()}),
        Friends(R.string.my_friends, {FriendsListFragment()}),
    }

    private var savedTitle: CharSequence? = null
    /**
     * True while the search overlay is hidden. It decides whether the options menu is shown.
     */
    private var searchActive: Boolean = true

    /**
     * Searches the parent's fragment manager, because showSearch adds the search fragment there.
     */
    private fun getSearchFragments() = parentFragmentManager.fragments.filterIsInstance<UserSearchFragment>()

    private fun hideSearch() {
        // Restores the title that showSearch saved. If none was saved, the current title is kept.
        savedTitle?.let { requireActivity().title = it }
        updateSearchState(true)
        Logger2.log("hideSearch")

        // Remove any search fragments from back-stack
        parentFragmentManager.apply {
            // Pops the top back-stack entry synchronously before the remaining search fragments
            // are removed in one transaction.
            popBackStackImmediate()
            val transaction = beginTransaction()
            getSearchFragments().forEach { transaction.remove(it) }
            transaction.commit()
        }

        view?.findViewById<View>(R.id.v_overlay_content)?.visibility = View.GONE
    }

    // Stores the flag and shows or hides the options menu with it
    private fun updateSearchState(searchActive: Boolean) {
        this.searchActive = searchActive
        setHasOptionsMenu(searchActive)
    }

    private fun showSearch() {
        // Prevents stacking a second search fragment when several action events arrive.
        if (getSearchFragments().isNotEmpty()) {
            Logger2.log("showSearch: Search already visible")
            return
        }

        Logger2.log("showSearch")
        requireActivity().run {
            // Saved before the title is replaced, so hideSearch can put it back.
            savedTitle = title
            setTitle(R.string.findUsers)
        }

        // Hides the menu while searching, so the search action can't be chosen again.
        updateSearchState(false)

        parentFragmentManager.apply {
            popBackStackImmediate()
            beginTransaction()
                .also { transaction ->
                    val newFragment = UserSearchFragment()
                    // The search fragment is itself a FollowListFragment. Its reload events close
                    // the search, and its action events hit the guard above.
                    setupChannelListeners(newFragment)
                    transaction.add(R.id.v_overlay_content, newFragment)
                }
                .commit()
        }

        view?.findViewById<View>(R.id.v_overlay_content)?.visibility = View.VISIBLE
    }

    override fun addTabs(host: TabLayout) {
        for (tab in Tabs.values()) {
            host.addTab(host.newTab().apply { text = getString(tab.titleRes) })
        }
    }

    override fun createFragment(position: Int): Fragment =
        Tabs.values()[position].makeFrag().also { setupChannelListeners(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(searchActive)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_follow_list, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                // Show the overlay search screen
                showSearch()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun setupChannelListeners(newFragment: FollowListFragment) {
        // Both listeners live on the child's lifecycleScope, so they stop with the child. They run
        // on Main because they touch fragments and views.
        newFragment.actionEvents.receiveWhileOpen(
            newFragment.lifecycleScope,
            Dispatchers.Main
        ) {
            showSearch()
        }

        newFragment.reloadEvents.receiveWhileOpen(
            newFragment.lifecycleScope,
            Dispatchers.Main
        ) {
            hideSearch()
        }
    }
}
