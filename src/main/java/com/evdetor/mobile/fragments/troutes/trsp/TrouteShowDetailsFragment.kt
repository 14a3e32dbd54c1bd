/*
 * Shows a troute's details as a map above a bottom sheet, where a tab strip swaps child fragments
 * in one content container. Data comes from viewModel.trouteFlow: each successful outcome rebuilds
 * the tabs, loads the route onto the map and passes the cues to the cues view model. Tab choice
 * goes through viewModel.tabs. A tap posts the chosen Tab, and the observer of tabs swaps the
 * child fragment and re-selects the strip tab. The back button posts null, which setTab ignores.
 * The binding is only set between onCreateView and onDestroyView.
 */
package com.evdetor.mobile.fragments.troutes.trsp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.google.android.material.tabs.TabLayout
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.fragments.elevation.TrackElevationFragment
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.fragments.subs.CuesFragment
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.observeChannel
import com.evdetor.mobile.lib.util.toVisibility
import com.evdetor.mobile.managers.ElevationProfileViewModel
import com.evdetor.mobile.model.MapControls
import com.evdetor.mobile.util.LifecycleLayoutListener
import com.evdetor.mobile.view_models.maps.MapModelTroutes
import app.maps.prefs.RouteMapViewModel
import app.storage.TrouteData
import app.track.ExtraKeys
import app.ui.Outcome
import app.ui.Padding
import app.ui.binding.TrouteDetailsBinding
import logging.Logger2
import nl.snp.mobile.R

class TrouteShowDetailsFragment : TrouteShowBaseFragment(), TabLayout.OnTabSelectedListener {
    /**
     * Each entry holds a title and an icon resource, plus a check on TrouteData that decides
     * whether its tab is built. The check defaults to true, so Elevation is always shown.
     * Declaration order is the order of tabs in the strip.
     */
    enum class Tab(
        val title: Int,
        val icon: Int,
        val show: (TrouteData) -> Boolean = { true }
    ) {
        Elevation(R.string.elevation, R.drawable.ic_elevation_22dp),
        Cues(R.string.cuesheet, R.drawable.ic_cuesheet_22dp, { it.full.cues.isNotEmpty() }),
        Segments(R.string.segments, R.drawable.ic_segments_22dp, { it.segmentMatches?.isNotEmpty() == true }),
        Climbs(R.string.climbs, R.drawable.ic_climbs_22dp, { it.hills?.isNotEmpty() == true }),
        Surfaces(R.string.surfaces, R.drawable.ic_surfaces_22dp, { it.full.track.surfaceTypes.isNotEmpty() })
    }

    private var binding: TrouteDetailsBinding? = null
    private val mapViewModel: RouteMapViewModel by viewModels()
    private val cuesViewModel: CuesFragment.CuesViewModel by viewModels()
    /**
     * The key "bigEleProfile" is the same string setTab passes to TrackElevationFragment as its
     * eleViewModelKey argument.
     */
    private val elevationViewModel: ElevationProfileViewModel<TrackPoint> by ElevationProfileViewModel.viewModels<TrackPoint>(
        key = { "bigEleProfile" },
        storeOwner = { this }
    )
    private val climbsElevationViewModel: ElevationProfileViewModel<TrackPoint> by ElevationProfileViewModel.viewModels<TrackPoint>(
        key = { "climbs" },
        storeOwner = { this }
    )
    private val climbsProfileViewModel: ElevationProfileViewModel<TrackPoint> by ElevationProfileViewModel.viewModels<TrackPoint>(
        key = { "climbs" },
        storeOwner = { this }
    )

    private val trspDetailsContentId: Int = R.id.trspDetailsContent

    private var lifecycleLayoutListener: LifecycleLayoutListener? = null
    private val tabViews = mutableMapOf<Tab, TabLayout.Tab>()

    /**
     * Returns null while the fragment in the container is being removed, so setTab neither removes
     * it again nor treats it as the current tab.
     */
    private val currentFragment: Fragment?
        get() {
            val fragment = childFragmentManager.findFragmentById(trspDetailsContentId)
            if (fragment != null && fragment.isRemoving)
                return null
            return fragment
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return

        binding.tabLayout.addOnTabSelectedListener(this)

        elevationViewModel.showLabels.value = false

        binding.backButton.setOnClickListener {
            viewModel.tabs.postValue(null)
        }

        // Recomputes the map's top padding from the back button's bottom edge whenever layout
        // happens; a button ending at 120 px gives a top padding of 120.
        lifecycleLayoutListener = LifecycleLayoutListener(viewLifecycleOwner, binding.backButton) {
            mapViewModel.mapPadding.value = Padding(top = binding.backButton.bottom)
        }

        mapViewModel.trackingMode.value = RWMap.TrackingMode.Disabled
        mapViewModel.locationButtonMode.value = MapControls.LocationButtonMode.Simple
        mapViewModel.following.value = true

        // The bottom sheet is hidden only in Expanded fullscreen mode and visible in every other
        // mode.
        mapViewModel.fullscreenMode.observe(viewLifecycleOwner) { mode ->
            binding.bottomSheet.visibility = (mode != MapControls.FullscreenMode.Expanded).toVisibility()
        }

        mapViewModel.troutes.trackFlows.flowFor(MapModelTroutes.TrackType.Base).observe(viewLifecycleOwner) {
            elevationViewModel.routeSelection.value = it
        }

        // touchEvents carries one Unit per map touch, and a touch brings the back button back.
        mapViewModel.touchEvents.observeChannel(viewLifecycleOwner) {
            binding.backButton.show()
        }

        // Outcomes other than Success are skipped, so the tabs, map and cues keep whatever the
        // last success set.
        viewModel.trouteFlow.observe(viewLifecycleOwner) { outcome ->
            if (outcome !is Outcome.Success) return@observe
            val data = outcome.value

            binding.tabLayout.setupTabs(data)

            mapViewModel.troutes.loadTroute(data.troute, data.full)
            cuesViewModel.cues.value = data.full.cues
        }

        viewModel.tabs.observe(viewLifecycleOwner) { selectedTab ->
            setTab(selectedTab)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs in onCreate, not onViewCreated, so the collapsed mode is set once per fragment
        // instance and not again when only the view is recreated.
        mapViewModel.fullscreenMode.value = MapControls.FullscreenMode.Collapsed
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return TrouteDetailsBinding.inflate(inflater, container, false).let {
            this.binding = it
            it.root
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    private fun TabLayout.setupTabs(data: TrouteData) {
        // Make tabs
        this.removeAllTabs()
        // Cleared together with the tabs, so it maps only the tabs now in the strip; setTab looks
        // up tabs here to select them.
        tabViews.clear()
        for (tab in Tab.values()) {
            if (tab.show(data)) {
                val instance = newTab()
                instance.setCustomView(R.layout.tab_trsp_details)
                instance.setText(tab.title)
                instance.setIcon(tab.icon)
                instance.tag = tab
                // Only the tab already stored in viewModel.tabs is added as selected, so a rebuild
                // keeps the current choice.
                this.addTab(instance, tab == viewModel.tabs.value)
                tabViews[tab] = instance
            }
        }

        // Set a small bottom margin under each tab's icon
        val iconMargin = (resources.displayMetrics.density * 2).toInt()
        (children.firstOrNull() as? ViewGroup)?.children?.forEach { tabView ->
            val params = tabView.findViewById<View>(android.R.id.icon)?.layoutParams as? ViewGroup.MarginLayoutParams
            params?.bottomMargin = iconMargin
        }
    }

    private fun setTab(tab: Tab?) {
        (tab ?: return).also { Logger2.log("setTab: $it") }

        // This when covers every Tab with no else branch, so a new enum entry needs a class here
        // to compile.
        val clazz = when (tab) {
            Tab.Elevation -> TrackElevationFragment::class.java
            Tab.Cues -> CuesFragment::class.java
            Tab.Segments -> SegmentsFragment::class.java
            Tab.Climbs -> ClimbsFragment::class.java
            Tab.Surfaces -> SurfaceElevationFragment::class.java
        }

        val className = clazz.name

        val args = when (tab) {
            // Only Elevation gets arguments; the 1 passed to Bundle is a capacity hint, and the
            // bundle still holds three entries.
            Tab.Elevation -> Bundle(1).apply {
                putBoolean(ExtraKeys.KEY_OVERRIDE_IS_TROUTE, true)
                putBoolean("com.evdetor.mobile.TrackElevationFragment.hideExpand", true)
                putString("com.evdetor.mobile.TrackElevationFragment.eleViewModelKey", "bigEleProfile")
            }
            else -> null
        }

        // Child fragments are tagged with the Tab name, so a fragment added earlier for this tab
        // can be found again.
        val existing = childFragmentManager.findFragmentByTag(tab.name)
        val currentFrag = currentFragment
        // If the requested tab's fragment is already the current one, nothing changes.
        if (currentFrag != null && existing != null && currentFrag == existing) return

        with(childFragmentManager.beginTransaction()) {
            if (currentFrag != null)
                remove(currentFrag)

            if (existing == null) {
                // The fragment is built through the fragment factory by class name, and its
                // arguments are set before it is added.
                val newFrag = childFragmentManager.fragmentFactory.instantiate(requireContext().classLoader, className)
                newFrag.arguments = args

                add(trspDetailsContentId, newFrag, tab.name)
            } else {
                show(existing)
            }

            // commit is asynchronous, so the fragment swap happens after setTab returns.
            commit()
        }

        view?.findViewById<View>(trspDetailsContentId)?.setPadding(0, 0, 0, 0)
        // Keeps the strip in step when the tab change came from the view model rather than from a
        // tap.
        tabViews[tab]?.let { binding?.tabLayout?.selectTab(it) }
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // The tag is the Tab set in setupTabs; a tab without a Tab tag posts null, which setTab
        // ignores.
        val parentTab = tab.tag as? Tab
        viewModel.tabs.postValue(parentTab)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    companion object
}
