/*
 * Shows a tabbed library whose tabs come from the Tabs enum via addTabs, and swaps one child
 * fragment per tab into v_fragment_content. Tab selection flows through tabSelectedListener into
 * selectTab, which stores the index in SelectedTabViewModel and reuses the fragment cached for
 * that index, detaching and attaching instead of recreating it. afterResume reselects the stored
 * index, so content appears only after resume. Menu visibility set on this fragment is forwarded
 * to whichever child is showing.
 */
package com.evdetor.mobile.fragments.troutes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import com.google.android.material.tabs.TabLayout
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.BaseFragment
import app.library.empty.OfflineTroutesFragment
import app.library.empty.RideLibraryFragment
import app.library.empty.RouteLibraryFragment
import app.ui.binding.TabsBinding
import nl.snp.mobile.R

open class LibraryFragment : BaseFragment() {
  private val logTag = javaClass.simpleName

  // type safe tab name storage
  enum class Tabs(@StringRes val nameRes: Int) {
    RIDES(R.string.rides),
    ROUTES(R.string.routes),
    PINNED(R.string.pinned),
    OFFLINE(R.string.offline)
  }

  class SelectedTabViewModel : ViewModel() {
    /**
     * Kept in the ViewModel so the chosen tab survives view recreation; afterResume reselects it.
     */
    var selectedTab: Int = 0
  }

  private var binding: TabsBinding? = null
  protected val viewModel: SelectedTabViewModel by viewModels()

  override fun isRideInProgressEnabled(): Boolean = activity is RWGPSDashActivity

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    binding = TabsBinding.inflate(inflater, container, false)

    binding!!.apply {
      tabs.apply {
        addTabs(this)
        // Added after the tabs, so the first tab's automatic selection does not reach selectTab;
        // content first loads when afterResume reselects it.
        addOnTabSelectedListener(tabSelectedListener)
      }
    }

    return binding!!.root
  }

  override fun afterResume() {
    super.afterResume()

    // If the stored tab is already selected (index 0 after the automatic selection), TabLayout
    // reports a reselection, which also reaches selectTab, so the first content still loads.
    highlightTab(viewModel.selectedTab)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // After this, highlightTab does nothing until onCreateView runs again.
    binding = null
  }

  override fun setMenuVisibility(menuVisible: Boolean) {
    super.setMenuVisibility(menuVisible)
    // propagate menu visibility
    getContentFragment()?.setMenuVisibility(menuVisible)
  }

  fun highlightTab(position: Int) {
    binding?.tabs?.getTabAt(position)?.select()
  }

  protected open fun addTabs(host: TabLayout) {
    for (tab in Tabs.values()) {
      host.addTab(host.newTab().apply {
        text = getString(tab.nameRes)
      })
    }
  }

  /**
   * Returns null while no child has been added yet, for example before the first afterResume.
   */
  fun getCurrentTab(): Tabs? {
    return when(getContentFragment()) {
      is RideLibraryFragment -> Tabs.RIDES
      is RouteLibraryFragment -> Tabs.ROUTES
      is PinnedTroutesFragment -> Tabs.PINNED
      is OfflineTroutesFragment -> Tabs.OFFLINE
      else -> null
    }
  }

  protected open fun createFragment(position: Int): Fragment {
    // Position maps to enum order, so 2 gives PINNED; a position outside 0 to 3 throws instead of
    // falling back.
    return when(Tabs.values()[position]) {
      Tabs.RIDES -> RideLibraryFragment()
      Tabs.ROUTES -> RouteLibraryFragment()
      Tabs.PINNED -> PinnedTroutesFragment()
      Tabs.OFFLINE -> OfflineTroutesFragment()
    }
  }

  /**
   * One fragment per tab index, kept for the life of this fragment instance rather than its view,
   * so a tab's state survives switching away.
   */
  private val fragmentCache: MutableMap<Int, Fragment> = HashMap(Tabs.values().size)

  private fun selectTab(newTabIndex: Int) {
    viewModel.selectedTab = newTabIndex

    // Flushes earlier commits so getContentFragment sees the child from a previous quick selection
    // instead of a stale one.
    childFragmentManager.executePendingTransactions()

    val existingFragment = getContentFragment()
    var newFragment = fragmentCache[newTabIndex]
    if (newFragment == null) {
      newFragment = createFragment(newTabIndex)
      fragmentCache[newTabIndex] = newFragment
    }

    // Reselecting the showing tab finds its own cached fragment here and changes nothing.
    if (existingFragment != newFragment) {
      val trans = childFragmentManager.beginTransaction()

      // cached fragments are detached, not removed, so they can be re-attached later
      if (existingFragment != null) {
        // Caps the outgoing child at STARTED and hides its menu before detaching it.
        trans.setMaxLifecycle(existingFragment, Lifecycle.State.STARTED)
        existingFragment.setMenuVisibility(false)

        trans.detach(existingFragment)
      }

      // Only a fragment detached by an earlier switch is reattached; a new one is added under a
      // tag such as "LibraryFragment:tab-1".
      if (newFragment.isDetached) {
        trans.attach(newFragment)
        trans.setMaxLifecycle(newFragment, Lifecycle.State.RESUMED)
        newFragment.setMenuVisibility(true)
      } else {
        trans.add(R.id.v_fragment_content, newFragment, "$logTag:tab-$newTabIndex")
      }

      trans.commit()
    }
  }

  private fun getContentFragment(): Fragment? {
    return childFragmentManager.findFragmentById(R.id.v_fragment_content)
  }

  private val tabSelectedListener: TabLayout.OnTabSelectedListener =
    object : TabLayout.OnTabSelectedListener {
      override fun onTabUnselected(tab: TabLayout.Tab) {
      }

      override fun onTabSelected(tab: TabLayout.Tab) {
        selectTab(tab.position)
      }

      override fun onTabReselected(tab: TabLayout.Tab) {
        selectTab(tab.position)
      }
    }
}
