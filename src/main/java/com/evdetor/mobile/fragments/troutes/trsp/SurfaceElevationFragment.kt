/*
 * Shows a route's elevation profile with its surface sections highlighted and lets the user step
 * through them. When route data succeeds, the profile's source is set and the surface view model
 * builds its span list. Each new span list becomes the highlighted sections of the profile model
 * shared with the details fragment. The active span drives the profile highlight, the buttons, the
 * map's track selection and the summary text, and a seek on the profile sets the active span back.
 */
package com.evdetor.mobile.fragments.troutes.trsp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.maps.prefs.RouteMapViewModel
import app.storage.getLabelRes
import app.ui.Outcome
import app.ui.binding.ElevationBinding
import chart.series.TrackPointSeriesAdapter
import com.evdetor.mobile.core.metrics.formatter.DataFormatter
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.util.mapPair
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.managers.ElevationProfileManager
import com.evdetor.mobile.managers.ElevationProfileViewModel
import logging.Logger2

class SurfaceElevationFragment : TrouteShowBaseFragment() {
    private val surfaceViewModel : SurfaceSelectionViewModel by viewModels()

    private var binding: ElevationBinding? = null
    private var elevationProfileManager : ElevationProfileManager<TrackPoint>? = null

    // Shared with the details fragment's view model store under the "surfaceTypes" key
    private val trackManager: ElevationProfileViewModel<TrackPoint> by ElevationProfileViewModel.viewModels<TrackPoint>({ "surfaceTypes" }, { detailsFragment })

    /**
     * Works only as a child of TrouteShowDetailsFragment, since the cast throws otherwise.
     */
    private val detailsFragment get() = requireParentFragment() as TrouteShowDetailsFragment
    private val elevationViewModel: RouteMapViewModel by viewModels({ detailsFragment })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        trackManager.showViewportArea.value = false

        // Loading and failure outcomes are skipped, so the profile keeps its previous sources
        // until a success arrives.
        viewModel.trouteFlow.observe(this) { trouteData ->
            if (trouteData !is Outcome.Success) return@observe
            val distanceInterpolator = trouteData.value.full.track.interpolators.distanceInterpolator
            val source = TrackPointSeriesAdapter(distanceInterpolator, Track.DataType.ELEVATION)
            trackManager.setSources(distanceInterpolator, source, null)

            surfaceViewModel.loadTrouteData(trouteData.value)
        }

        surfaceViewModel.spans.observe(this) { spanList ->
            val highlightedSections = trackManager.highlightedSections

            val distanceInterpolator = spanList?.trouteData?.full?.track?.interpolators?.distanceInterpolator
            // Each span's start and end go through distanceInterpolator.interpolatedAt, so a
            // section covers the same stretch on the profile. Without a list or interpolator the
            // highlights are cleared with null.
            highlightedSections.value = if (spanList != null && distanceInterpolator != null) {
                spanList.surfaces.map { surface ->
                    val (start, end) = (surface.span.start to surface.span.end).mapPair { distanceInterpolator.interpolatedAt(it) }
                    ElevationProfileViewModel.HighlightedSection(start, end, surface)
                }
            } else null
        }

        surfaceViewModel.activeSpan.observe(this) { activeSpan ->
            trackManager.highlightTag.value = activeSpan
        }

        // A seek tag that is null or not a SurfaceSpan is only logged and leaves the current
        // selection unchanged.
        trackManager.seekTag.observe(this) {
            Logger2.log("activeHighlightedSectionTag change: $it")
            val span = it as? SurfaceSelectionViewModel.SurfaceSpan
            if (span != null) {
                surfaceViewModel.activeSpan.value = span
            }
        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ElevationBinding.inflate(inflater, container, false).let {
            this.binding = it
            it.root
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set in onCreateView and cleared in onDestroyView, so this only guards against a missing
        // view.
        val binding = this.binding ?: return

        val viewProvider = ElevationProfileManager.ViewProvider(
            plot = binding.plot,
            highlightsLayer = binding.highlightsLayer,
            textView = binding.textView,
            debugName = binding.javaClass.simpleName
        )
        // Bound to viewLifecycleOwner, so the manager follows the view rather than the fragment.
        elevationProfileManager = ElevationProfileManager(viewLifecycleOwner, trackManager, elevationViewModel, false, viewProvider)

        // Observed with the view lifecycle because this block captures the binding, which is
        // dropped in onDestroyView.
        surfaceViewModel.activeSpan.observe(viewLifecycleOwner) { span ->
            Logger2.log("new current surface: ${span?.index}")
            // For the first of three spans (index 0) next is enabled and previous disabled, and
            // with no span both are disabled.
            binding.nextButton.isEnabled = span != null && span.hasNext
            binding.previousButton.isEnabled = span != null && span.hasPrevious

            // The map's track selection follows the active span, and null clears it.
            elevationViewModel.trackSelection.value = RouteMapViewModel.TrackSelection(span?.span, true)

            showSpanSummary(span)
        }

        binding.nextButton.setOnClickListener { onNextClick(it) }
        binding.previousButton.setOnClickListener { onPreviousClick(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    override fun onResume() {
        super.onResume()
        // Each resume resets the map's track selection to none.
        elevationViewModel.trackSelection.value = RouteMapViewModel.TrackSelection(null, true)
    }

    private fun showSpanSummary(span: SurfaceSelectionViewModel.SurfaceSpan?) {
        val textView = binding?.textView ?: return
        // A null span gives empty text. Otherwise the formatted distance and surface label are
        // joined with " · ". A null distance is dropped, but a missing label becomes "" and is
        // kept.
        val display = if (span == null) "" else {
            listOfNotNull(
                DataFormatter.distance(span.span.length, RWConvertBase.RoundType.One, RWConvertBase.RoundType.One)?.format(),
                span.span.value?.let { getString(it.getLabelRes()) } ?: "",
            ).joinToString(" · ")
        }

        textView.text = display
    }

    /**
     * The view model changes activeSpan, and its observer refreshes the buttons, map and summary.
     */
    private fun onNextClick(view: View) {
        surfaceViewModel.selectNext()
    }

    private fun onPreviousClick(view: View) {
        surfaceViewModel.selectPrevious()
    }
}
