/*
 * Shows a route's climbs and descents on an elevation chart and lets the user step through them.
 * When the route arrives, onCreate passes its distance interpolator and elevation series to a
 * profile view model and hands the route to TRSPClimbsViewModel. That view model's selection then
 * drives the chart highlights, the map's track selection, the button states and the header text.
 * Tapping a highlighted section on the chart comes back as a seek tag and selects that hill. Both
 * the profile and map view models are scoped to the parent, so the parent must be a
 * TrouteShowDetailsFragment.
 */
package com.evdetor.mobile.fragments.troutes.trsp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import chart.series.TrackPointSeriesAdapter
import com.evdetor.mobile.core.metrics.formatter.DataFormatter
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.managers.ElevationProfileManager
import com.evdetor.mobile.managers.ElevationProfileViewModel
import app.ui.binding.TrspClimbsBinding
import logging.Logger2
import kotlin.math.abs
import app.ui.Outcome
import app.maps.prefs.RouteMapViewModel

class ClimbsFragment : TrouteShowBaseFragment() {

    // lazy stuff
    private val climbsViewModel by viewModels<TRSPClimbsViewModel>()

    /**
     * Evaluated on each access; throws if there is no parent fragment or if the parent is of
     * another type.
     */
    private val ownerFragment get() = requireParentFragment() as TrouteShowDetailsFragment
    // Profile view model kept in the details fragment's store under the "climbs" key
    private val trackManagerHolder = ElevationProfileViewModel.viewModels<TrackPoint>({ "climbs" }, { ownerFragment })
    /**
     * Scoped to the parent, so the track selection written here is seen by anything else using the
     * parent's RouteMapViewModel.
     */
    private val highlightViewModel by viewModels<RouteMapViewModel>({ ownerFragment })
    private val trackManager get() = trackManagerHolder.value

    // real stuff
    private var elevationProfileManager: ElevationProfileManager<TrackPoint>? = null

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: TrspClimbsBinding? = null

    /**
     * Null parts are dropped, so a missing distance leaves just elevation and grade joined by " ·
     * ". abs makes a descent's elevation change show as positive.
     */
    private fun updateHeader(hill: TRSPClimbsViewModel.HillSegment?) {
        binding?.statusText?.text = if (hill != null) {
            val dist = DataFormatter.distance(hill.hill.distance, RWConvertBase.RoundType.One, RWConvertBase.RoundType.One)?.format()
            val grade = DataFormatter.formatElevation(abs(hill.elevationChange))?.format()
            val avgGrade = RWConvert.getPercentage(hill.hill.avgGrade / 100.0, 1)
            listOfNotNull(dist, grade, avgGrade).joinToString(" · ")
        } else {
            ""
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a binding, none of the chart, observers or click listeners are set up.
        val binding = binding ?: return

        val viewProvider = ElevationProfileManager.ViewProvider(
            binding.plot, highlightsLayer = binding.highlights,
            textView = binding.statusText,
            debugName = TrspClimbsBinding::class.java.simpleName,
        )
        // A new manager is built for each view and tied to viewLifecycleOwner, so its work ends
        // with the view.
        elevationProfileManager = ElevationProfileManager(viewLifecycleOwner, trackManager, highlightViewModel, isLarge = false, viewProvider)

        // A null result or an empty list disables the matching button.
        climbsViewModel.climbsFlow.observe(viewLifecycleOwner) { climbs ->
            binding.climbsButton.isEnabled = climbs?.climbs?.isNotEmpty() == true
            binding.descentsButton.isEnabled = climbs?.descents?.isNotEmpty() == true
        }

        climbsViewModel.selectionFlow.observe(viewLifecycleOwner) { holder ->
            val currentHill = holder?.hill
            Logger2.log("new current hill: ${holder?.mode} ${currentHill?.index}")
            binding.nextButton.isEnabled = holder?.hasNext == true
            binding.prevButton.isEnabled = holder?.hasPrevious == true
            binding.climbsButton.isActivated = holder?.mode == TRSPClimbsViewModel.Mode.Climbs
            binding.descentsButton.isActivated = holder?.mode == TRSPClimbsViewModel.Mode.Descents

            // The span runs from the hill's first to last point distance and carries the hill as
            // its tag. A null hill sends a null span, which clears the map highlight.
            val span = currentHill?.let { TrackSpan(it.first.dist, it.last.dist, it) }
            highlightViewModel.trackSelection.value = RouteMapViewModel.TrackSelection(span, centered = true)

            updateHeader(currentHill)
        }

        binding.climbsButton.setOnClickListener { climbsViewModel.selectMode(TRSPClimbsViewModel.Mode.Climbs) }
        binding.descentsButton.setOnClickListener { climbsViewModel.selectMode(TRSPClimbsViewModel.Mode.Descents) }
        binding.nextButton.setOnClickListener { climbsViewModel.selectNext() }
        binding.prevButton.setOnClickListener { climbsViewModel.selectPrevious() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only Success outcomes are used, so loading or failed results leave the earlier sources
        // in place. Sources are set before setTroute so the chart has data when the selection
        // changes.
        viewModel.trouteFlow.observe(this) { (it as? Outcome.Success)?.let { trout ->
            val interpolator = trout.value.full.track.interpolators.distanceInterpolator
            val source = TrackPointSeriesAdapter(interpolator, Track.DataType.ELEVATION)
            trackManager.setSources(interpolator, source, null)
            climbsViewModel.setTroute(trout.value)
        }}

        // Observed with the fragment's lifecycle rather than the view's, so chart highlights and
        // the active tag keep updating while no view exists.
        climbsViewModel.selectionFlow.observe(this) { holder ->
            val hills = holder?.hills?.map { ElevationProfileViewModel.HighlightedSection(it.first, it.last, it) }
            trackManager.highlightedSections.value = hills
            trackManager.highlightTag.value = holder?.hill
        }

        // Seek tags that are not HillSegment are ignored, and only hills tapped on the chart are
        // fed back into the selection.
        trackManager.seekTag.observe(this) {
            Logger2.log("activeHighlightedSectionTag change: $it")
            (it as? TRSPClimbsViewModel.HillSegment)?.let { hill -> climbsViewModel.selectHill(hill) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = TrspClimbsBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding on to the destroyed view hierarchy.
        this.binding = null
    }

    override fun onPause() {
        super.onPause()
        // Drop the highlighted span when the page is left
        highlightViewModel.trackSelection.value = RouteMapViewModel.TrackSelection(null, centered = true)
    }

    companion object
}
