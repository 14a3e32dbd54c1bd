/*
 * Builds the elevation row for the troute details screen, in a compact or a full layout chosen by
 * the compact flag. load reads the gain and loss totals and the distance interpolator out of
 * TrouteData. createViews inflates the layout, points the shared profile view model at that
 * interpolator, and replaces any earlier ElevationProfileManager with one bound to the new plot,
 * seek bar and surface summary. Only the full layout has a disclosure header; it shows gain and
 * loss and, when tapped, switches the details screen to its elevation tab.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.viewbinding.ViewBinding
import actionhost.ActionHost
import app.ui.binding.DisclosureBinding
import app.ui.binding.ViewTrspCellElevationBinding
import app.ui.binding.ViewTrspCellElevationSmallBinding
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.fragments.troutes.trsp.TrouteShowDetailsFragment
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.managers.ElevationProfileManager
import com.evdetor.mobile.managers.ElevationProfileViewModel
import com.evdetor.mobile.maps.elevation.ElevationPlot
import com.evdetor.mobile.views.SurfaceSummaryView
import track.interpolation.TrackInterpolator
import nl.snp.mobile.R
import chart.series.TrackPointSeriesAdapter
import app.storage.TrouteData

class ElevationCell(
    val compact: Boolean,
    private val host: ActionHost,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModelStoreOwner: ViewModelStoreOwner
) : TRSPCell<ElevationCell.Data>() {
    data class Data(val eleGain: Double, val eleLoss: Double, val interpolator: TrackInterpolator)

    /**
     * A missing gain or loss in the metrics becomes 0.0, so the subtitle shows zero rather than
     * failing.
     */
    override fun load(data: TrouteData) = Data(
        eleGain = data.full.metrics.eleGain ?: 0.0,
        eleLoss = data.full.metrics.eleLoss ?: 0.0,
        interpolator = data.full.track.interpolators.distanceInterpolator,
    )

    /**
     * Holds the manager from the latest createViews call so the next call can dispose of it.
     */
    private var elevationManager: ElevationProfileManager<TrackPoint>? = null

    // The view model is keyed by the compact flag, so each layout variant gets its own instance
    private val profileViewModelHolder = ElevationProfileViewModel.viewModels<TrackPoint>(
        { compact.toString() },
        { viewModelStoreOwner },
    )

    /**
     * Reads go through the holder's delegate, so the instance comes from the store that
     * viewModelStoreOwner supplies.
     */
    private val profileViewModel: ElevationProfileViewModel<TrackPoint> by profileViewModelHolder

    override fun createViews(
        data: Data,
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewModel: TrouteShowViewModel
    ): List<View> {
        // postValue hands the tab change to the main thread, so the switch happens after this
        // click returns.
        fun openElevationTab(v: View?) {
            viewModel.tabs.postValue(TrouteShowDetailsFragment.Tab.Elevation)
        }

        // These are assigned exactly once in whichever when branch runs; also runs its block
        // exactly once, which lets them stay vals.
        val seekBar: SeekBar
        val summaryView: SurfaceSummaryView
        val plot: ElevationPlot
        val disclosure: DisclosureBinding?
        val rowBinding: ViewBinding = when (compact) {
            true -> ViewTrspCellElevationSmallBinding.inflate(inflater, parent, false)
                .also {
                    seekBar = it.seekBar
                    summaryView = it.surfaceSummary
                    plot = it.plot
                    // The compact layout has no disclosure header, and that null later skips the
                    // subtitle and click wiring.
                    disclosure = null
                }
            false -> {
                ViewTrspCellElevationBinding.inflate(inflater, parent, false)
                    .also {
                        seekBar = it.seekBar
                        summaryView = it.surfaceSummary
                        plot = it.plot
                        disclosure = it.disclosure
                    }
            }
        }

        // The sources are set before the manager is built, and no secondary series is given.
        profileViewModel.setSources(
            interpolator = data.interpolator,
            elevationAdapter = TrackPointSeriesAdapter(data.interpolator, Track.DataType.ELEVATION),
            secondaryAdapter = null
        )


        // This disposes any manager from an earlier createViews call before replacing it, so only
        // one manager per cell stays attached to the shared view model.
        elevationManager?.dispose()
        elevationManager = ElevationProfileManager(
            lifecycleOwner,
            profileViewModel,
            null,
            false,
            ElevationProfileManager.ViewProvider(
                plot = plot,
                seekBar = seekBar,
                summaryView = summaryView,
                debugName = rowBinding.javaClass.simpleName,
            )
        )

        when (disclosure) {
            null -> Unit
            else -> {
                disclosure.icon.setImageResource(R.drawable.ic_trsp_elevation)
                disclosure.title.setText(R.string.elevation)
                // The subtitle fills both placeholders with the same small-distance formatting,
                // using a space as the join.
                disclosure.subtitle.text =
                    RWApp.getApp().getString(
                        R.string.x_gain_y_loss,
                        RWConvertBase.getDistanceSmall(
                            value = data.eleGain,
                            join = " "
                        ),
                        RWConvertBase.getDistanceSmall(
                            value = data.eleLoss,
                            join = " "
                        )
                    )
                // Only the full layout makes its row clickable; compact rows have no click action.
                rowBinding.root.setOnClickListener { openElevationTab(it) }
            }
        }

        return listOf(rowBinding.root)
    }
}
