/*
 * Shows a user detail screen as tabbed pages. A ViewPager of child fragments is built from the
 * Tabs enum, and a TabLayout is kept in step with it in both directions. onCreateView sets
 * tabsAdapter and pager, which onActivityResult later uses to forward results to the page on
 * screen. Unless the host activity is Labeled, an options menu is added whose edit item opens
 * account settings through a URI intent.
 */
package com.evdetor.mobile.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evdetor.mobile.adapter.TabPagerAdapter
import com.evdetor.mobile.fragments.photos.PhotosGridFragment
import com.evdetor.mobile.fragments.troutes.UserRoutesFragment
import com.evdetor.mobile.fragments.troutes.UsersTripsFragment
import app.resources2.AppUtils
import nl.snp.mobile.R
import app.selection.Labeled
import ui.TabLayoutHelper

class UserDetailFragment : BaseFragment() {

	private lateinit var tabsAdapter: TabPagerAdapter
	private lateinit var pager: ViewPager

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Forwards the result to the fragment on the visible page; pager and tabsAdapter are set in
		// onCreateView, so a result arriving before that throws.
		tabsAdapter.getItem(pager.currentItem).onActivityResult(
			requestCode,
			resultCode,
			data
		)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Needed before onCreateOptionsMenu is called. onCreateView sets the same flag again.
		setHasOptionsMenu(true)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		// With a Labeled activity this fragment adds no menu items, so user_edit does not appear
		// from here.
		if (activity is Labeled) {
			return
		}

		inflater.inflate(R.menu.fragment_user_detail, menu)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {

		val rootView = inflater.inflate(R.layout.fragment_user_detail, container, false)
		setHasOptionsMenu(true)

		val tabs = rootView.findViewById<TabLayout>(R.id.tabs)
		TabLayoutHelper(tabs)

		// setup view pager
		tabsAdapter = TabPagerAdapter(requireActivity(), childFragmentManager, 5)
		// Each enum value adds one page and one tab, in declaration order, with ordinal as the
		// page position. Tab i and page i therefore describe the same entry: with four values,
		// positions 0 to 3 are Home, Rides, Routes and Photos.
		tabsAdapter.apply {
			Tabs.values().forEach { tab ->
				addPage(getString(tab.textRes), tab.clazz, tab.ordinal, null)
				tabs.addTab(tabs.newTab().setText(tab.textRes))
			}
		}

		val pager = rootView.findViewById<ViewPager>(R.id.v_pager)
		pager.adapter = tabsAdapter

		// Two listeners link the views: selecting a tab moves the pager, and swiping the pager
		// selects the matching tab.
		tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(pager))
		pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
		// Stored in the field only after the adapter is attached, for later use by
		// onActivityResult.
		this.pager = pager

		// Elevation is given in pixels and raises the tab strip above the pager content.
		ViewCompat.setElevation(tabs, 16.0f)

		return rootView
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Only user_edit is handled here. Any other item goes to the superclass.
		return if (item.itemId == R.id.user_edit) {
			// When the fragment is detached, activity is null and nothing starts, but the item is
			// still reported as handled.
			activity?.apply {
				startActivity(AppUtils.newUriViewIntent(Uri.parse("sampleapp://app.example/settings/account")))
			}
			true
		} else {
			super.onOptionsItemSelected(item)
		}
	}

	/**
	 * The order of these entries fixes both the page positions and the tab order.
	 */
	private enum class Tabs(@StringRes val textRes: Int, val clazz: Class<*>) {
		Home(R.string.home, UserProfileFragment::class.java),
		Rides(R.string.rides, UsersTripsFragment::class.java),
		Routes(R.string.routes, UserRoutesFragment::class.java),
		Photos(R.string.photos, PhotosGridFragment::class.java),
	}
}
