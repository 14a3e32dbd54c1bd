/*
 * Shows the user's stats as interval tabs, an interval view and a histogram, all driven by one
 * UserStatsManager. The manager is keyed to the current account, restored from saved state or set
 * to the last chosen interval type, and started and stopped with the fragment. Tabs, prev/next
 * buttons and histogram taps send changes to the manager. It reports back through onLoadingStarted
 * and onStatsLoaded and also feeds the two stats views directly. Listeners are added in
 * onViewCreated and removed in onDestroyView.
 */
package com.evdetor.mobile.fragments

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.StatsInterval
import com.evdetor.mobile.managers.UserStatsManager
import app.ui.binding.UserStatsBinding
import nl.snp.mobile.R
import app.resources2.AppUtils

class StatsHistogramFragment : BaseFragment(), TabLayout.OnTabSelectedListener,
    UserStatsManager.Listener {
    private var binding: UserStatsBinding? = null
    /**
     * Owned by the fragment, so it outlives view recreation; its state also goes into the saved
     * bundle under KEY_STATS.
     */
    private val statsManager = UserStatsManager()
    /**
     * Filled when the tabs are built and cleared with the view; onStatsLoaded uses it to find the
     * tab for a loaded type.
     */
    private val tabsByType = HashMap<StatsInterval.Type, TabLayout.Tab>()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_STATS, statsManager.saveState())
    }

    override fun onStart() {
        super.onStart()
        statsManager.start()
    }

    override fun onStop() {
        super.onStop()
        statsManager.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = UserStatsBinding.bind(view).also {
            this.binding = it
        }

        activity?.setTitle(R.string.my_stats)

        // mapOf keeps insertion order, so the tabs appear week, month, year, career.
        val supportedTypes = mapOf(
            StatsInterval.Type.WEEK to R.string.uc_week,
            StatsInterval.Type.MONTH to R.string.uc_month,
            StatsInterval.Type.YEAR to R.string.uc_year,
            StatsInterval.Type.CAREER to R.string.uc_career,
        )

        supportedTypes.forEach {
            val tab = binding.intervalTabs.newTab()
            tab.text = getString(it.value)
            // The tag carries the interval type, which onTabSelected casts back.
            tab.tag = it.key
            binding.intervalTabs.addTab(tab)
            tabsByType[it.key] = tab
        }
        binding.intervalTabs.addOnTabSelectedListener(this)

        statsManager.addListener(this)
        //Wire in various components
        statsManager.addListener(binding.vUserStatsInterval)
        statsManager.addListener(binding.vUserStatsHistogram)

        // Tapping a histogram bar jumps to its linked interval only when both the linked type and
        // value are present.
        binding.vUserStatsHistogram.listener = { subInterval: StatsInterval.SubInterval ->
            val linkedType: StatsInterval.Type? = subInterval.linkedIntervalType
            val linkedValue: String? = subInterval.linkedIntervalValue
            if (linkedType != null && linkedValue != null)
                statsManager.setIntervalValue(linkedType, linkedValue)
        }
        binding.next.setOnClickListener { onPreviousClicked(it) }
        binding.prev.setOnClickListener { onNextClicked(it) }
    }

    override fun onDestroyView() {
        // Binding is null if the view was never bound, so listener removal is skipped then.
        binding?.let {
            statsManager.removeListener(it.vUserStatsInterval)
            statsManager.removeListener(it.vUserStatsHistogram)
            it.intervalTabs.removeOnTabSelectedListener(this)
        }
        statsManager.removeListener(this)
        tabsByType.clear()
        binding = null
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_stats_histogram, container, false)
        // The key is set on every view creation, before any state is restored or a type is chosen.
        statsManager.statsKey = Account.get().id
        // Saved state wins; the stored preference is only used on a fresh start.
        savedInstanceState?.getParcelable<Parcelable>(KEY_STATS)?.let {
            statsManager.restoreState(it)
        } ?: run {
            //Set up default selected interval
            val prefDefault = AppUtils.readIntPref(context, PREF_DEFAULT_STAT, 0)
            // A stored ordinal outside the enum's range falls back to CAREER, and a missing
            // preference reads 0, the first type.
            statsManager.setIntervalType(StatsInterval.Type.values().getOrElse(prefDefault) { StatsInterval.Type.CAREER })
        }
        return rootView
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        val type = tab.tag as StatsInterval.Type
        // Storing the ordinal makes the next fresh start open on this tab.
        AppUtils.writeIntPref(context, PREF_DEFAULT_STAT, type.ordinal)
        statsManager.setIntervalType(type)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}

    override fun onStatsLoaded(newStats: StatsInterval, intervalType: StatsInterval.Type, fromCache: Boolean) {
        // Loading is hidden even when the view is gone, before the null check below.
        hideLoading()
        val binding = this.binding ?: return
        // CAREER hides the prev/next row entirely; other types enable each button from the
        // manager's current position.
        if (intervalType == StatsInterval.Type.CAREER) {
            binding.prevNext.visibility = View.GONE
        } else {
            binding.prevNext.visibility = View.VISIBLE
            binding.prev.isEnabled = statsManager.hasInterval()
            binding.next.isEnabled = statsManager.canStepForward()
        }
        // select() fires onTabSelected, which rewrites the preference and passes the same type
        // back to the manager.
        tabsByType[intervalType]?.let {
            if (!it.isSelected)
                it.select()
        }
    }

    override fun onLoadingStarted() {
        showLoading()
    }

    private fun onPreviousClicked(view: View) {
        statsManager.stepForward()
    }

    private fun onNextClicked(view: View) {
        statsManager.stepBack()
    }

    companion object {
        private const val KEY_STATS = "StatsHistogramFragment.stats"
        private const val PREF_DEFAULT_STAT = "com.evdetor.mobile.settings.DEFAULT_STAT"
    }
}
