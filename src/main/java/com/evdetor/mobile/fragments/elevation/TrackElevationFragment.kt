/*
 * Draws a track's profile chart (elevation, or another chosen metric, against distance or time)
 * and builds the status text for a touched point. The track comes either from the shared
 * route-selection flow or from a navigation job delivered through `dataSync`. The chosen domain
 * axis and data type live in view models scoped to the parent fragment or activity. When either
 * value changes, `refreshPlot` hands new series adapters to the profile view model.
 * `ElevationProfileManager`, built in `onViewCreated`, connects that view model to the plot, seek
 * bar and summary views. When `elevationModel.enabled` is set, the status text ends with ETA and
 * distance text; otherwise it ends with the surface group under the point.
 */
package com.evdetor.mobile.fragments.elevation

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import app.ui.binding.RoutePlotBinding
import events.StopEvent
import app.track.ExtraKeys
import logging.Logger2
import app.metrics.interval.TrackPointMetrics
import chart.series.TrackPointSeriesAdapter
import app.storage.getLabelRes
import app.resources2.AppUtils
import app.maps.prefs.RouteMapViewModel

import com.androidplot.Plot
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.metrics.formatter.DataFormatter
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.core.model.TruncatingFormat
import com.evdetor.mobile.dialog_fragment.MetricsDialogFragment
import com.evdetor.mobile.dialog_fragment.MetricsOptions
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.jobs.NavJob
import com.evdetor.mobile.lib.jobs.events.LoggingEvent
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.surfaceType
import com.evdetor.mobile.managers.ElevationProfileManager
import com.evdetor.mobile.managers.ElevationProfileViewModel
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator
import com.evdetor.mobile.view_models.maps.MapModelTroutes

import java.lang.ref.WeakReference
import java.text.FieldPosition
import java.text.Format
import java.text.ParsePosition

import kotlinx.coroutines.flow.MutableStateFlow

import nl.snp.mobile.R

class TrackElevationFragment : BaseFragment() {

    /**
     * Non-null only between `onCreateView` and `onDestroyView`; `onViewCreated` returns early if
     * it is missing.
     */
    private var binding: RoutePlotBinding? = null
    /**
     * A new manager is built for each created view, tied to `viewLifecycleOwner`.
     */
    private var elevationManager: ElevationProfileManager<TrackPoint>? = null

    /**
     * Scoped to `parentStoreOwner`, so any fragment with the same owner shares this instance.
     */
    private val troutesModel: RouteMapViewModel by viewModels(::parentStoreOwner)
    /**
     * Instance chosen by a key read from the arguments and owned by the same parent store owner.
     */
    private val dataManager: ElevationProfileViewModel<TrackPoint> by ElevationProfileViewModel.viewModels<TrackPoint>(
        { arguments?.getString("com.evdetor.mobile.TrackElevationFragment.eleViewModelKey") },
        { parentStoreOwner },
    )
    private val elevationModel: ElevationViewModel by viewModels(::parentStoreOwner)

    private var navigating = false
    /**
     * Cached metrics object, created on the first `buildStatusText` call that has a track.
     * `onPositiveClick` clears it so the next call builds a fresh one.
     */
    private var interpolator: TrackPointMetrics? = null
    /**
     * Set by `onRequestOk(NavJob)` and cleared on `StopEvent`; `buildStatusText` reads it for the
     * navigation text.
     */
    private var trackJob: NavJob? = null
    private var track: Track? = null

    /**
     * Re-reads the flow on each access, so callers always see the latest value.
     */
    private val domainAxis: DatasetInterpolator.DomainAxis
        get() = elevationModel.domainAxisFlow.value
    private val dataType: Track.DataType
        get() = elevationModel.dataTypeFlow.value

    /**
     * Read once from the arguments; a missing argument gives false.
     */
    private val isExpanded: Boolean by lazy {
        arguments?.getBoolean(ExtraKeys.EXTRA_EXPANDED, false) == true
    }

    /**
     * Falls back to the activity when this fragment is not nested in another fragment.
     */
    private val parentStoreOwner: ViewModelStoreOwner
        get() = parentFragment ?: requireActivity()

    /**
     * Registered in `onStart` and unregistered in `onStop`, so callbacks arrive only while the
     * fragment is started.
     */
    private val dataSync = object : AsyncRequestHandler() {
        // Ignored unless enabled. When the job has nav data, this forces the distance axis and
        // elevation type and seeks to `data.accuracy`; without nav data the seek datum is null.
        fun onRequestOk(r: NavJob) {
            if (elevationModel.enabled) {
                trackJob = r
                setTrack(r.navigationEngine.firstRoute.fullRoute.track)
                val data = r.navData
                val pos = data?.let {
                    setDomainAxis(DatasetInterpolator.DomainAxis.DISTANCE)
                    setDataType(Track.DataType.ELEVATION)
                    data.accuracy
                }
                dataManager.setSeekDatum(pos)
            }
        }

        // Dropping the job removes the ETA and distance parts from later status text.
        fun onRequestOk(e: StopEvent) {
            trackJob = null
        }
    }

    private fun onExpandClick(v: View) {
        (activity as View.OnClickListener?)?.onClick(v)
    }

    /**
     * Shows the hint toast at most once, because the preference is written before the toast. It
     * then casts the activity to a click listener and forwards the click.
     */
    private fun onFirstTouchClick(v: View) {
        if (!AppUtils.getBooleanPref("com.evdetor.mobile.settings.SETTINGS_SEEN_ELE_TOAST", false)) {
            AppUtils.writeBooleanPrefApp("com.evdetor.mobile.settings.SETTINGS_SEEN_ELE_TOAST", true)
            Toast.makeText(activity, R.string.touch_me, Toast.LENGTH_LONG).show()
        }
        (activity as View.OnClickListener?)?.onClick(v)
    }

    private fun onMetricsClick(v: View) {
        showMetricsDialog()
    }

    /**
     * Returns domain text, value text, grade and one trailing item, with nulls dropped. The
     * trailing item is navigation text when enabled, otherwise the surface label.
     */
    private fun buildStatusText(point: TrackPoint): List<String> {

        // The start time falls back to 0 when the time interpolator has none.
        track?.takeIf { interpolator == null }?.let {
            interpolator = TrackPointMetrics(point, it.interpolators.timeInterpolator.startTime ?: 0L)
        }

        // TIME maps to a duration; DISTANCE and any other axis map to a distance.
        val d1Formatter = when (domainAxis) {
            DatasetInterpolator.DomainAxis.TIME -> DataFormatter.Duration
            else -> DataFormatter.Distance
        }

        // ELEVATION and any unlisted type fall through to the elevation formatter.
        val d2Formatter = when (dataType) {
            Track.DataType.HR -> DataFormatter.HR
            Track.DataType.CAD -> DataFormatter.Cadence
            Track.DataType.WATTS -> DataFormatter.Power
            Track.DataType.SPEED -> DataFormatter.Speed
            Track.DataType.TEMP -> DataFormatter.Temperature
            else -> DataFormatter.Elevation
        }

        // The point is updated before both formatters run, so domain and value text describe the
        // same point.
        interpolator?.trackPoint = point
        val f1 = d1Formatter.format(interpolator)
        val d1Text = f1.format("")
        val f2 = d2Formatter.format(interpolator)
        val d2Text = f2.format("")
        val grade = RWConvert.getPercentage(point.grade, 1)

        return if (elevationModel.enabled) {
            val navText = trackJob?.navigationEngine?.let { nm ->
                val remainingSeconds = nm.routeData?.estimateRemaining(point.dist)?.let { seconds ->
                    if (seconds > 0) seconds else null
                }
                // Only positive estimates reach here; for example 90 seconds becomes 90000 ms
                // before formatting.
                val etaText = remainingSeconds?.let {
                    val durationMs = 1000 * remainingSeconds.toLong()
                    RWConvertBase.getDuration(durationMs, true, false, false)?.let {
                        getString(R.string.estimated_time_abbr, it)
                    }
                }

                // Subtracts the live data's accuracy from the point's distance, formats it as
                // split localized parts and joins them with no separator.
                val offCourse = nm.currentDataValue?.let { data ->
                    val dist = point.distance - data.accuracy
                    val intermediate = RWConvertBase.getLocalizedDistanceRolloverSplit(
                        dist,
                        RWConvertBase.RoundType.NoDecimals,
                        RWConvertBase.RoundType.One
                    )
                    intermediate?.joinToString("")
                }

                // Null when neither part exists; with both present the result is "eta, distance".
                listOfNotNull(etaText, offCourse).takeIf { it.isNotEmpty() }?.joinToString(", ")
            }

            listOfNotNull(d1Text, d2Text, grade, navText)

        } else {
            // Uses the point's own surface first, then the first span with start <= dist <= end
            // (both ends inclusive).
            var type = point.surfaceType
            if (type == null) {
                Logger2.log("getStatusText: falling back to searching surface spans")
                type = track?.interpolators?.distanceInterpolator?.surfaces?.firstOrNull {
                    it.start <= point.dist && it.end >= point.dist
                }?.value
            }

            val group = type?.group

            // No group means no label, so `listOfNotNull` leaves only three entries.
            val surf = if (group == null) null else {
                AppUtils.getString(group.getLabelRes())
            }

            listOfNotNull(d1Text, d2Text, grade, surf)
        }
    }

    /**
     * When enabled, requests a Rebroadcast logging event straight after registering, so a current
     * job can reach `onRequestOk`.
     */
    override fun onStart() {
        super.onStart()
        dataSync.register("com.evdetor.mobile.lib.metrics.NAV_AND_STATS")
        if (elevationModel.enabled) {
            dataSync.doRequest(LoggingEvent(LoggingEvent.Type.Rebroadcast))
        }
    }

    /**
     * An expanded instance clears the shared center point when it stops.
     */
    override fun onStop() {
        super.onStop()
        dataSync.unRegister(this, true)

        if (isExpanded) {
            troutesModel.centerPoint.value = null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = binding ?: return

        binding.plotTopper.visibility = if (isExpanded) View.VISIBLE else View.GONE
        binding.seekBar.visibility = View.GONE

        elevationManager = ElevationProfileManager(
            viewLifecycleOwner,
            dataManager,
            troutesModel,
            isExpanded,
            ElevationProfileManager.ViewProvider(
                binding.plot,
                binding.seekBar,
                summaryView = binding.surfaceSummary,
                textView = binding.summary,
                debugName = view.javaClass.simpleName
            ),
        )

        // Expand and collapse controls are set up unless `hideExpand` is true; a missing argument
        // counts as not hidden.
        if (arguments?.getBoolean("com.evdetor.mobile.TrackElevationFragment.hideExpand") != true) {
            if (isExpanded) {
                binding.eleCollapse.visibility = View.VISIBLE
                binding.smallModeBottomSpacer.visibility = View.GONE
            } else {
                binding.eleExpand.visibility = View.VISIBLE
            }

            // Listeners are attached to both buttons even though only one is made visible.
            binding.eleExpand.setOnClickListener { onFirstTouchClick(it) }
            binding.eleCollapse.setOnClickListener { onExpandClick(it) }
        }

        binding.plot.apply {
            setBorderStyle(Plot.BorderStyle.NONE, null, null)
            borderPaint.color = Color.WHITE
            setPlotMargins(0f, 0f, 0f, 0f)
            setPlotPadding(0f, 0f, 0f, 0f)
            setBackgroundColor(Color.WHITE)
            backgroundPaint.color = Color.WHITE

            // Hide legend and titles
            with(layoutManager) {
                remove(legend)
                remove(title)
                remove(domainTitle)
                remove(rangeTitle)
            }
            // The domain axis starts at 0.
            setUserDomainOrigin(0)
        }

        val pxDensity = resources.displayMetrics.density
        // Left padding is 38 dp and right padding is 2 dp, in pixels; at density 2.0 that gives 76
        // and 4.
        binding.seekBar.setPadding((38 * pxDensity).toInt(), 0, (pxDensity * 2).toInt(), 0)

        binding.configTop.setOnClickListener { onMetricsClick(it) }

        // Weak reference so the summary provider does not keep the fragment alive
        val weakThis = WeakReference(this)
        // The lambda is stored in the view model, which can outlive this fragment. Once the
        // fragment is collected, it returns an empty list.
        dataManager.summaryProvider.value = {
            weakThis.get()?.buildStatusText(it) ?: listOf()
        }

        // Run now because the view exists: a call made before the view existed skipped the
        // `configTop` visibility update.
        onLayerChanged(dataManager.routeSelection.value)
        // Bound to the view lifecycle, so these observers stop when the view is destroyed.
        dataManager.showLabels.observe(viewLifecycleOwner) {
            binding.surfaceSummary.show = it
        }
        dataManager.showAxes.observe(viewLifecycleOwner) {
            binding.surfaceSummary.showPercentages = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These observers use the fragment as owner and survive view recreation; `refreshPlot`
        // needs only the track, not the view. An axis change also swaps the domain label format.
        dataManager.routeSelection.observe(this, ::onLayerChanged)
        elevationModel.domainAxisFlow.observe(this) {
            refreshPlot()
            applyDomainFormat()
        }
        elevationModel.dataTypeFlow.observe(this) {
            refreshPlot()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = RoutePlotBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Null selections are ignored. The track is replaced only when there is none yet or the
     * selection is a refresh, but visibility and the plot are updated every time.
     */
    private fun onLayerChanged(info: MapModelTroutes.TrackState?) {
        info ?: return

        if (track == null || info.isRefresh) {
            setTrack(info.full.track)
            navigating = info.type == MapModelTroutes.TrackType.Nav
        }

        val showExpand = track?.hasSecondaryData() == true
        // Shown only when expanded, the track has secondary data and navigation mode is off.
        binding?.configTop?.visibility =
            if (!isExpanded || !showExpand || elevationModel.enabled) View.GONE else View.VISIBLE

        refreshPlot()
    }

    /**
     * Does nothing without a track. Elevation is always the base series; a second series is added
     * only for other data types.
     */
    private fun refreshPlot() {
        track?.let { currentTrack ->
            val interpolator = when (domainAxis) {
                DatasetInterpolator.DomainAxis.TIME -> currentTrack.interpolators.timeInterpolator
                DatasetInterpolator.DomainAxis.DISTANCE -> currentTrack.interpolators.distanceInterpolator
            }

            val eleSrc = TrackPointSeriesAdapter(interpolator, Track.DataType.ELEVATION)
            val userSrc = if (dataType == Track.DataType.ELEVATION) null else {
                TrackPointSeriesAdapter(interpolator, dataType)
            }

            dataManager.setSources(interpolator, eleSrc, userSrc)
        }
    }

    /**
     * TIME uses `DurationFormat`; every other axis uses `TruncatingFormat(false)`.
     */
    private fun applyDomainFormat() {
        dataManager.format.value = when (domainAxis) {
            DatasetInterpolator.DomainAxis.TIME -> DurationFormat()
            else -> TruncatingFormat(false)
        }
    }

    /**
     * Skips the replot when the same track is set again.
     */
    private fun setTrack(newTrack: Track?) {
        if (newTrack != track) {
            track = newTrack
            refreshPlot()
        }
    }

    /**
     * Without a track no dialog opens. The fragment's tag is passed so the dialog can report back
     * to this fragment.
     */
    private fun showMetricsDialog() {
        val currentTrack = track ?: return

        val metricsDialog = MetricsDialogFragment()
        metricsDialog.arguments = Bundle(2).apply {
            putString("com.evdetor.mobile.dialog_fragment.LISTENER", tag)
            putParcelable(
                ExtraKeys.EXTRA_METRICS_OPTIONS,
                MetricsOptions.create(currentTrack, domainAxis, dataType)
            )
        }
        activity?.supportFragmentManager?.let { metricsDialog.show(it, "METRICS") }
    }

    /**
     * Assumes the dialog is a `MetricsDialogFragment`. Clearing the cached metrics forces a
     * rebuild with the new settings.
     */
    override fun onPositiveClick(ndf: NotifyingDialogFragment) {
        super.onPositiveClick(ndf)
        val options = (ndf as MetricsDialogFragment).options

        interpolator = null

        setDomainAxis(options.domain)
        setDataType(options.type)
    }

    /**
     * The observers set in `onCreate` react to this; `MutableStateFlow` does not emit when the
     * value is unchanged.
     */
    private fun setDomainAxis(axis: DatasetInterpolator.DomainAxis) {
        elevationModel.domainAxisFlow.value = axis
    }

    private fun setDataType(type: Track.DataType) {
        elevationModel.dataTypeFlow.value = type
    }

    /**
     * Formats an axis value as a duration after multiplying it by 60 (5 becomes 300). Parsing
     * always returns null.
     */
    private class DurationFormat : Format() {
        override fun format(obj: Any?, toAppendTo: StringBuffer, pos: FieldPosition?): StringBuffer {
            val time = obj as Number
            toAppendTo.append(RWConvertBase.getDuration(time.toLong() * 60, false, true, showLargeTimeAsHours = false))
            return toAppendTo
        }

        override fun parseObject(source: String?, pos: ParsePosition?): Any? {
            return null
        }
    }

    /**
     * Shared by fragments with the same store owner. `enabled` is a plain field read at each
     * callback and is not observed.
     */
    class ElevationViewModel : ViewModel() {
        val dataTypeFlow = MutableStateFlow(Track.DataType.ELEVATION)
        val domainAxisFlow = MutableStateFlow(DatasetInterpolator.DomainAxis.DISTANCE)
        var enabled: Boolean = false
    }

    companion object {
        /**
         * Always marks the instance as expanded; only `hideExpand` varies.
         */
        fun newInstance(hideExpand: Boolean): TrackElevationFragment {
            return TrackElevationFragment().apply {
                arguments = Bundle(1).apply {
                    putBoolean(ExtraKeys.EXTRA_EXPANDED, true)
                    putBoolean(
                        "com.evdetor.mobile.TrackElevationFragment.hideExpand",
                        hideExpand
                    )
                }
            }
        }
    }

}
