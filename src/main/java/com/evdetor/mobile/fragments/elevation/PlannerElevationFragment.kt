/*
 * Shows an elevation profile chart for the route being planned, with a per-point summary of
 * elevation, distance and grade. The lifecycle callbacks run in order: onCreate reads the
 * "command" flag and a track id from the arguments, onCreateView inflates the binding, and
 * onViewCreated uses both to set up the chart. The chart work is handed to an
 * ElevationProfileManager, which gets the binding's views, an activity-scoped planner view model
 * and the shared map view model. When the host is a RoutePlanningActivity, the editor's
 * interpolator becomes the data source.
 */
package com.evdetor.mobile.fragments.elevation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import app.ui.binding.FragmentPlannerElevationBinding
import chart.series.RoutePointSeriesAdapter
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.core.metrics.formatter.DataFormatter
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.managers.ElevationProfileManager
import com.evdetor.mobile.managers.ElevationProfileViewModel
import com.evdetor.mobile.maps.planner.RoutePointStats
import app.maps.prefs.RouteMapViewModel
import kotlin.reflect.KClass

class PlannerElevationFragment : BaseFragment() {
    companion object {
        /**
         * Builds the three summary strings for one point, in order: elevation and distance, both
         * formatted from RoutePointStats, and the point's grade converted by
         * RWConvert.getPercentage.
         */
        private fun describe(point: RoutePoint): List<String> = point.run {
            val pointProps = RoutePointStats(this)
            listOf(
                DataFormatter.Elevation.format(pointProps).format(""),
                DataFormatter.Distance.format(pointProps).format(""),
                RWConvert.getPercentage(this.grade, 1),
            )
        }
    }

    /**
     * Set only in onCreate from the "command" argument and false when absent. It decides the seek
     * bar, the grid lines, the manager's mode and whether onResume clears the centre point.
     */
    private var isCommand: Boolean = false
    /**
     * Read from the arguments in onCreate under its fully qualified key; null when the argument is
     * missing.
     */
    private var trackId: String? = null

    // Shared with the hosting activity's view model store, no key
    @Suppress("UNCHECKED_CAST")
    private val plannerViewModel by ElevationProfileViewModel.Companion.ViewModelLazy(
        ElevationProfileViewModel::class as KClass<ElevationProfileViewModel<RoutePoint>>,
        RoutePoint::class,
        keyProducer = { null },
        storeProducer = { requireActivity().viewModelStore },
    )
    /**
     * Activity-scoped, so it is the same instance that other fragments of the activity get.
     */
    private val sharedViewModel by activityViewModels<RouteMapViewModel>()

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: FragmentPlannerElevationBinding? = null

    private var elevationManager: ElevationProfileManager<RoutePoint>? = null
    override fun onResume() {
        if (isCommand) {
            // In command mode, each resume resets the shared centre point to null before the
            // superclass runs.
            sharedViewModel.centerPoint.value = null
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a binding, nothing below is set up: no manager and no data sources.
        val binding = binding ?: return

        if (!isCommand) {
            binding.seekBar.visibility = View.GONE

            // A colour int of 0 is fully transparent ARGB, so the grid lines stay drawn but
            // invisible.
            binding.plot.graph.domainGridLinePaint.color = 0
            binding.plot.graph.rangeGridLinePaint.color = 0
        }

        elevationManager = ElevationProfileManager(
            viewLifecycleOwner,
            plannerViewModel,
            sharedViewModel,
            isCommand,
            ElevationProfileManager.ViewProvider(
                binding.plot,
                binding.seekBar,
                summaryView = binding.surfaceSummary,
                textView = binding.summary,
                debugName = FragmentPlannerElevationBinding::class.java.simpleName,
            ),
        )

        (activity as? RoutePlanningActivity)?.withHost { host ->
            val interpolator = host.editor.interpolator
            // Skipped when the activity is of another type, which leaves the view model without
            // sources. The same interpolator feeds both the source and the series adapter.
            plannerViewModel.setSources(interpolator, RoutePointSeriesAdapter(interpolator), null)
            // Each point the chart summarises is mapped through describe.
            plannerViewModel.summaryProvider.value = { describe(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            isCommand = it.getBoolean("command", false)
            trackId = it.getString("com.evdetor.mobile.PlannerElevationFragment.trackId")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentPlannerElevationBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so dropping the binding keeps it from holding onto
        // destroyed views.
        this@PlannerElevationFragment.binding = null
    }
}
