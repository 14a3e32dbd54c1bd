/*
 * Runs the bottom tab strip of the route logging screen: it builds the tabs for the current
 * navigating state, swaps the activity's main fragment when a tab is picked, and can open the
 * current tab in an enlarged container. TabLayout callbacks lead into showTab, which records
 * lastTab and ends in updateVisibility. expandTab and collapseLargeTab add or remove a fragment
 * tagged LARGE_TAG and also end there. The expanded flag, fullscreenMode and the selected tab
 * together decide which containers, the expand button and the back handler are active. The strip
 * is built before this listener is added, so the first selection in init does not run showTab.
 */
package com.evdetor.mobile.activity.recording

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.children
import com.google.android.material.tabs.TabLayout
import com.evdetor.mobile.activity.recording.LoggingTabManager.LoggingTab.*
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.fragments.elevation.TrackElevationFragment
import com.evdetor.mobile.fragments.subs.CuesFragment
import com.evdetor.mobile.fragments.subs.SpinnahFragment
import com.evdetor.mobile.managers.ElevationProfileViewModel
import com.evdetor.mobile.model.MapControls
import com.evdetor.mobile.model.MapControls.FullscreenMode.Collapsed
import com.evdetor.mobile.model.MapControls.FullscreenMode.Expanded
import app.resources2.AppUtils
import nl.snp.mobile.R

class LoggingTabManager(
    val activity: RouteLoggingActivity,
    views: View,
    navigating: Boolean,
) : TabLayout.OnTabSelectedListener {

    /**
     * Tabs appear in declaration order. onlyWhileNavigating drops a tab when not navigating, and
     * showsExpand allows the expand button. saveState stores the ordinal, so reordering entries
     * changes which tab a saved state restores.
     */
    enum class LoggingTab(
        val title: Int,
        val icon: Int,
        val onlyWhileNavigating: Boolean = false,
        val showsExpand: Boolean = true,
    ) {
        METRICS(
            title = R.string.metrics, icon = R.drawable.ic_tab_metrics,
        ),
        ELEVATION(
            title = R.string.elevation, icon = R.drawable.ic_tab_climb_24dp,
            onlyWhileNavigating = true,
        ),
        /**
         * The title of -1 makes updateTabs label this tab with a single space. Selecting it swaps
         * no fragment, and expandTab builds nothing for it.
         */
        EMPTY(
            title = -1, icon = R.drawable.empty_12,
            onlyWhileNavigating = true,
        ),
        CUES(
            title = R.string.cuesheet, icon = R.drawable.ic_tab_cues_24dp,
            onlyWhileNavigating = true,
        ),
        TOOLS(
            title = R.string.tools, icon = R.drawable.ic_tab_tools,
            showsExpand = false,
        )
        ;
    }

    private val tabLayout = views.findViewById<TabLayout>(R.id.v_tabs)
    private val expandButton = views.findViewById<ImageButton>(R.id.v_expand)
    private val largeContainer = views.findViewById<ViewGroup>(R.id.v_large)
    private val fullContainer = views.findViewById<ViewGroup>(R.id.v_full)
    /**
     * These views are hidden together with the tab strip while the map is fullscreen.
     */
    private val tabViews = listOf(
        views.findViewById<View>(R.id.v_tab_content),
        views.findViewById<View>(R.id.playpause),
        views.findViewById<View>(R.id.bb_div),
    )

    /**
     * Stays true across tab switches until collapseLargeTab clears it.
     */
    private var expanded = false
    /**
     * Holds the last tab shown other than TOOLS, for resetToLastTab.
     */
    private var lastTab: LoggingTab? = null
    /**
     * When nothing is selected, the position is -1, getTabAt returns null and so does this.
     */
    private fun getCurrentTab(): LoggingTab? = tabLayout.getTabAt(tabLayout.selectedTabPosition)?.tag as? LoggingTab

    /**
     * The view model is scoped to the activity's ViewModelStore. Here it is only used to clear
     * viewport bounds when an enlarged elevation tab collapses.
     */
    @Suppress("UNCHECKED_CAST")
    private val viewModel: ElevationProfileViewModel<TrackPoint> by ElevationProfileViewModel.Companion.ViewModelLazy(
        ElevationProfileViewModel::class as kotlin.reflect.KClass<ElevationProfileViewModel<TrackPoint>>,
        TrackPoint::class,
        { null },
        { activity.viewModelStore },
    )
    private val isPortrait get() = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    private val Boolean.visibility get() = if (this) View.VISIBLE else View.GONE

    /**
     * Starts disabled, and updateVisibility switches it on. Back first collapses an enlarged tab,
     * and otherwise returns to the previous tab or METRICS.
     */
    private val backCallback = object: OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (expanded) collapseLargeTab()
            else resetToLastTab()
        }
    }

    init {
        updateTabs(navigating)
        tabLayout.addOnTabSelectedListener(this)

        expandButton.setOnClickListener { expandTab() }
        views.findViewById<View>(R.id.v_large_collapse).setOnClickListener { collapseLargeTab() }
        views.findViewById<View>(R.id.v_full_collapse).setOnClickListener { collapseLargeTab() }

        activity.onBackPressedDispatcher.addCallback(activity, backCallback)
    }

    var fullscreenMode: MapControls.FullscreenMode = Collapsed
        set(value) {
            field = value
            // Leave the tools tab when the map goes fullscreen.
            if (value == Expanded && getCurrentTab() == TOOLS) resetToLastTab()
            updateVisibility()
        }

    /**
     * Recomputes everything from fullscreenMode, expanded and the current tab, so every state
     * change ends here. For example, with ELEVATION expanded and the map not fullscreen,
     * largeContainer is visible and fullContainer is gone.
     */
    private fun updateVisibility() {
        val tabsVisible = fullscreenMode != Expanded

        tabLayout.visibility = tabsVisible.visibility
        tabViews.forEach { it.visibility = tabsVisible.visibility }
        val attachTarget = getAttachTarget().first
        fullContainer.visibility = (
            (tabsVisible && expanded) &&
            (attachTarget == fullContainer)
        ).visibility
        largeContainer.visibility = (
            (tabsVisible && expanded) &&
            (attachTarget == largeContainer)
        ).visibility
        expandButton.visibility = run {
            if (!tabsVisible) false
            else getCurrentTab()?.showsExpand ?: false
        }.visibility

        // Back is handled only while the tabs are shown, and not on a collapsed metrics tab.
        val backActive = tabsVisible && (getCurrentTab() != METRICS || expanded)
        backCallback.isEnabled = backActive
    }

    /**
     * ELEVATION enlarges into the large container and every other tab into the full one. The
     * second value is the id of the slot that receives the fragment.
     */
    private fun getAttachTarget(): Pair<ViewGroup, Int> =
        if (getCurrentTab() == ELEVATION) largeContainer to R.id.v_large_attach
        else fullContainer to R.id.v_full_attach


    /**
     * Removes the enlarged fragment by its tag, whichever container holds it.
     */
    private fun collapseLargeTab() {
        expanded = false
        if (getCurrentTab() == ELEVATION) viewModel.clearViewportBounds()

        activity.supportFragmentManager.findFragmentByTag(LARGE_TAG)?.let { frag ->
            activity.supportFragmentManager.beginTransaction()
                .remove(frag)
                .commit()
        }

        updateVisibility()
    }

    /**
     * On the first ELEVATION expand, a preference flag is written so the hint toast shows only
     * once.
     */
    private fun expandTab() {
        expanded = true

        val frag = when (getCurrentTab()) {
            ELEVATION -> TrackElevationFragment.newInstance(true).also { frag ->
                if (!AppUtils.getBooleanPref("com.evdetor.mobile.settings.SETTINGS_SEEN_ELE_TOAST", false)) {
                    AppUtils.writeBooleanPrefApp("com.evdetor.mobile.settings.SETTINGS_SEEN_ELE_TOAST", true)
                    Toast.makeText(activity, R.string.touch_me, Toast.LENGTH_LONG).show()
                }
            }
            METRICS -> SpinnahFragment.createInstance()
            CUES -> CuesFragment()

            EMPTY, TOOLS, null -> null
        }

        // The fragment is added only when the slot is empty, so a repeated expand adds no second
        // copy and the instance built above is dropped.
        if (frag != null) {
            val attachTo = getAttachTarget().second
            val f = activity.supportFragmentManager.findFragmentById(attachTo)
            if (f == null) {
                activity.supportFragmentManager.beginTransaction()
                    .add(attachTo, frag, LARGE_TAG)
                    .commit()
            }
        }

        updateVisibility()
    }

    private fun showTab(tab: LoggingTab) {
        if (tab != TOOLS) lastTab = tab

        when (tab) {
            METRICS -> {
                activity.swapFragment(SpinnahFragment::class.java, null)
            }

            ELEVATION -> {
                val b = Bundle()
                b.putBoolean("com.evdetor.mobile.TrackElevationFragment.hideExpand", true)
                activity.swapFragment(TrackElevationFragment::class.java, b)
            }

            CUES -> {
                activity.swapFragment(CuesFragment::class.java, null)
            }

            // Clears the main fragment, then adds the tools fragment to its own slot. This is
            // skipped when the fragment is already there, as on reselecting the tab.
            TOOLS -> {
                val f = activity.supportFragmentManager.findFragmentById(R.id.v_tools_attach)
                if (f == null) {
                    activity.swapFragment(null, null)
                    activity.supportFragmentManager.beginTransaction()
                        .add(R.id.v_tools_attach, LoggingToolsFragment())
                        .commit()
                }
            }
            EMPTY -> {}
        }
        this@LoggingTabManager.updateVisibility()
    }

    /**
     * Reselecting runs showTab again, which swaps the tab's fragment once more.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
        val b = tab?.tag as? LoggingTab
        if (b != null) showTab(b)
    }

    /**
     * Only TOOLS removes its fragment on leaving. The other tabs are replaced by the next
     * swapFragment call.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {
        val b = tab?.tag as? LoggingTab
        if (b == TOOLS) {
            val f = activity.supportFragmentManager.findFragmentById(R.id.v_tools_attach)
            if (f != null) {
                activity.supportFragmentManager.beginTransaction()
                    .remove(f)
                    .commit()
            }
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        val b = tab?.tag as? LoggingTab
        if (b != null) showTab(b)
    }

    /**
     * The count is read once at construction, so tabs added later are not visited.
     */
    class TabIterator(private val tabs: TabLayout): Iterator<TabLayout.Tab> {
        private var index = 0
        private val count = tabs.tabCount

        override fun next(): TabLayout.Tab = tabs.getTabAt(index++)!!
        override fun hasNext(): Boolean = index < count
    }

    /**
     * Matches tabs by tag, and does nothing when the tab is absent, such as ELEVATION while not
     * navigating.
     */
    fun selectTab(tab: LoggingTab) {
        TabIterator(tabLayout).asSequence().find { current -> current.tag == tab }?.select()
    }

    fun updateTabs(navigating: Boolean) {
        val currentTags = (0..tabLayout.tabCount).mapNotNull { tabLayout.getTabAt(it)?.tag as? LoggingTab }
        // When not navigating this gives METRICS and TOOLS; when navigating it gives all five.
        val targetTags = LoggingTab.values().filterNot { it.onlyWhileNavigating && !navigating }
        // An unchanged tab list returns early, which keeps the selection and skips rebuilding the
        // strip.
        if (currentTags == targetTags) return

        val currentTab = getCurrentTab()
        tabLayout.removeAllTabs()

        for (tagData in targetTags) {
            tabLayout.newTab().also { tab ->
                tab.setCustomView(R.layout.tab_logging)
                // Only positive resource ids are looked up. EMPTY falls back to a blank label.
                tab.text = if (tagData.title > 0) activity.getString(tagData.title) else " "
                // Icons are set only in portrait, so landscape tabs show text alone.
                if (isPortrait) tab.setIcon(tagData.icon)
                tab.tag = tagData
            }.let { tab -> tabLayout.addTab(tab, false) }
        }

        // Gives each tab's icon view a 2 dp bottom margin, converted to pixels by the screen
        // density.
        val margin = (tabLayout.resources.displayMetrics.density * 2).toInt()
        tabLayout.children.firstOrNull()?.let { children ->
            (children as? ViewGroup)?.let { group ->
                for (child in group.children) {
                    (child.findViewById<View>(android.R.id.icon)?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { p ->
                        p.bottomMargin = margin
                    }
                }
            }
        }

        // Tabs are added unselected, so this select fires onTabSelected once the listener is
        // attached. It keeps the previous tab if that tab survived, and otherwise picks METRICS.
        selectTab(currentTab?.takeIf { it in targetTags } ?: METRICS)
    }

    fun getToolsFragment(): LoggingToolsFragment? = activity
        .supportFragmentManager
        .findFragmentById(R.id.v_tools_attach) as? LoggingToolsFragment

    /**
     * For example, on TOOLS after CUES this selects CUES. If lastTab is already current or unset,
     * it selects METRICS.
     */
    fun resetToLastTab() = selectTab(lastTab?.takeUnless { it == getCurrentTab() } ?: METRICS)

    fun saveState(state: Bundle) {
        getCurrentTab()?.let {
            state.putInt(CURRENT_TAB_DATA, it.ordinal)
        }
        state.putBoolean(EXPANDED_DATA, expanded)
    }

    /**
     * The stored ordinal indexes values() directly. The enlarged view is rebuilt only after the
     * tab is selected, because expandTab reads the current tab.
     */
    fun restoreState(state: Bundle) {
        state.getInt(CURRENT_TAB_DATA, -1).takeIf { it >= 0 }?.let {
            selectTab(LoggingTab.values()[it])
        }

        if (state.getBoolean(EXPANDED_DATA)) expandTab()
    }

    companion object {
        private const val CURRENT_TAB_DATA = "LoggingTabManager.currentTab"
        private const val EXPANDED_DATA = "LoggingTabManager.expandedTab"
        private const val LARGE_TAG = "LoggingTabManager.LargeTab"
    }
}
