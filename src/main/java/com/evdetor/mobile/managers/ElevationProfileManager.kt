/*
 * Connects an ElevationProfileViewModel to an androidplot elevation chart and its optional overlay
 * views: a seek bar, a highlights layer, a surface summary and a header text. Construction
 * registers a lifecycle observer and subscribes to the model's live data. Each emission then swaps
 * series, moves cursor lines, sets viewport boundaries or fills overlays. User input goes back to
 * the model: seek bar drags, plot taps and horizontal pan/zoom (large mode only) call
 * seekToFraction, seekToPosition and updateViewportBounds. Redraw requests are merged into one
 * delayed coroutine job. Teardown runs on ON_DESTROY or through dispose.
 */
package com.evdetor.mobile.managers

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.Shader
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import com.androidplot.Region
import com.androidplot.xy.BoundaryMode
import com.androidplot.xy.LineAndPointFormatter
import com.androidplot.xy.RectRegion
import com.androidplot.xy.StepMode
import com.androidplot.xy.XYGraphWidget
import com.androidplot.xy.XYRegionFormatter
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.model.TrackPosition
import com.evdetor.mobile.lib.model.tracks.SurfaceGroup
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.maps.elevation.ElevationHighlightsLayer
import com.evdetor.mobile.maps.elevation.ElevationPlot
import com.evdetor.mobile.util.LifecycleLayoutListener
import com.evdetor.mobile.views.RWPanZoom
import com.evdetor.mobile.views.SurfaceSummaryView
import app.main.RWAppHelper
import app.maps.prefs.RouteMapViewModel
import app.ui.PlotStyles
import chart.series.TwoPointSeries
import logging.Logger2
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.snp.mobile.R

/**
 * isLarge turns on pan/zoom, tap seeking and the interactive seek bar, and asks the model for 4
 * decimals instead of 3. A non-null tickCount replaces the model's tick steps with a fixed
 * subdivision count on both axes.
 */
class ElevationProfileManager<T: TrackPosition>(
    private val viewLifecycleOwner: LifecycleOwner,
    private val eleModel: ElevationProfileViewModel<T>,
    private val mapController: RouteMapViewModel?,
    private val isLarge: Boolean,
    private val viewProvider: ViewProvider,
    private val tickCount: Int? = null
): LifecycleObserver {
    /**
     * Only the plot is required. A null optional view makes every update aimed at it a no-op.
     * debugName is used only in the init log line.
     */
    class ViewProvider(
        val plot: ElevationPlot,
        val seekBar: SeekBar? = null,
        val highlightsLayer: ElevationHighlightsLayer? = null,
        val summaryView: SurfaceSummaryView? = null,
        val textView: TextView? = null,
        val debugName: String = ""
    )

    private val formatters: PlotStyles by lazy { PlotStyles() }
    /**
     * Built during property initialization, so touch and pan/zoom callbacks exist only for large
     * plots.
     */
    private val panZoom: RWPanZoom? = if (isLarge) createPanZoom() else null
    /**
     * Keeps the last series data so its series can be taken off the plot before the next data is
     * added.
     */
    private var seriesData: ElevationProfileViewModel.SeriesData<T>? = null
    /**
     * Vertical seek cursor. onSeriesChanged resets its Y span to the padded data range, and
     * onSeekChanged resets it to the current plot bounds.
     */
    private val primarySeries: SeriesHolder by lazy { SeriesHolder(false, formatters.blueLineAlt) }
    /**
     * Formatter of the current elevation series. Surface regions are attached to it, and
     * updateSurfaceRegions does nothing while it is null.
     */
    private var seriesFormatter: LineAndPointFormatter? = null
    private var redrawJob: Job? = null

    /**
     * Four holders that all draw at the live position, in the order of this list. Each spans from
     * the plot origin's Y up to the live display Y.
     */
    private val allSeries: List<SeriesHolder> by lazy {
        listOf(
            formatters.whiteLine to false,
            formatters.orangeVertex to true,
            formatters.whiteVertex to true,
            formatters.blueVertex to true
        ).map { (fmt, two) -> SeriesHolder(two, fmt) }
    }

    /**
     * Tracks whether the series is currently on the plot, so that repeated hide or show calls add
     * or remove it at most once.
     */
    private inner class SeriesHolder(single: Boolean, val formatter: LineAndPointFormatter) {
        private var added = false
        private val series = TwoPointSeries(single)

        /**
         * A redraw is requested only when something was actually removed.
         */
        fun hide() {
            if (added) {
                plot.removeSeries(series)
                added = false
                redraw()
            }
        }

        /**
         * Values are written on every call, but the series is added and a redraw requested only on
         * first show. Callers that move an already shown series request their own redraw.
         */
        fun updateAndShow(x: Double, y1: Double, y2: Double) {
            // onLiveChanged refreshes all series every time it's called
            series.setX(x)
            series.setFirstY(y1)
            series.setSecondY(y2)

            if (!added) {
                plot.addSeries(series, formatter)
                added = true
                redraw()
            }
        }

        /**
         * Changes only the Y span. A series already on the plot is removed and added again with
         * the same formatter. No redraw is requested here; onSeriesChanged requests one
         * afterwards.
         */
        fun updateBounds(min: Double, max: Double) {
            series.setFirstY(min)
            series.setSecondY(max)

            if (added) {
                plot.removeSeries(series)
                plot.addSeries(series, formatter)
            }
        }
    }

    /**
     * Each view is read through viewProvider on every access rather than cached.
     */
    private val plot: ElevationPlot get() = viewProvider.plot
    private val seekBar: SeekBar? get() = viewProvider.seekBar
    private val highlightsLayer: ElevationHighlightsLayer? get() = viewProvider.highlightsLayer
    private val headerView: TextView? get() = viewProvider.textView
    private val surfaceSummaryView: SurfaceSummaryView? get() = viewProvider.summaryView

    /**
     * Only user drags are forwarded. Progress set from code in onSeekChanged arrives with fromUser
     * false, so it does not seek again. With max 10000, progress 2500 seeks to fraction 0.25.
     */
    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                eleModel.seekToFraction(progress.toDouble() / seekBar.max, true)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            // Ignore
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Ignore
        }
    }

    /**
     * Pan and zoom work only on the horizontal axis and are bounded by the outer limits that
     * onSeriesChanged sets from the data.
     */
    private fun createPanZoom() = RWPanZoom(
        plot,
        false,
        RWPanZoom.Pan.HORIZONTAL,
        RWPanZoom.Zoom.STRETCH_HORIZONTAL,
        RWPanZoom.ZoomLimit.OUTER
    ).apply {
        attach()
        // A confirmed single tap, not a drag or a double tap, turns into a seek at the tapped X.
        val gestureDetector = GestureDetectorCompat(RWAppHelper.instance, object: GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                onPlotTouch(event)
                return true
            }
        })

        setTouchListener { _, ev ->
            gestureDetector.onTouchEvent(ev)
            false
        }
        // Both callbacks pass only the horizontal extent to the model, as domain min/max or rect
        // left/right. The vertical change is ignored.
        setListener(object: RWPanZoom.PanZoomListener {
            override fun onPanned(newDomainBounds: Region, newRangeBounds: Region) {
                eleModel.updateViewportBounds(newDomainBounds.min.toDouble(), newDomainBounds.max.toDouble())
            }

            override fun onZoomed(newRect: RectF) {
                eleModel.updateViewportBounds(newRect.left.toDouble(), newRect.right.toDouble())
            }
        })
    }

    /**
     * Kotlin runs initializers in declaration order. The observer is registered before
     * layoutListener is created and before the second init block subscribes to the model.
     */
    init {
        Logger2.debug("init($this): view: ${viewProvider.debugName} big: $isLarge")

        viewLifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * Released in dispose.
     */
    private val layoutListener = LifecycleLayoutListener(viewLifecycleOwner, plot, ::onPlotLayout)

    /**
     * Right and bottom padding are the distances from the grid's edges to the plot's edges. For
     * example, a plot 1000 px wide with grid right at 950 gives right padding 50, so the seek bar
     * thumb and the highlight areas line up with the grid's X span.
     */
    private fun onPlotLayout() {
        // Align the overlay views with the plot's grid area
        val gridRect = plot.getGraph().getGridRect()
        val l = gridRect.left.toInt()
        val t = gridRect.top.toInt()
        val r = (plot.width - gridRect.right).toInt()
        val b = (plot.height - gridRect.bottom).toInt()

        highlightsLayer?.setPadding(l, t, r, b)
        seekBar?.setPadding(l, 0, r, 0)

        // The model receives the grid rect after every layout, so it can recompute what depends on
        // the grid size.
        eleModel.onGridSizeChanged(gridRect)
    }

    /**
     * A null seek hides the cursor and the seek bar. Otherwise the cursor spans the plot's current
     * Y bounds at seek.displayValue, and the bar shows viewportParam scaled to its max: 0.3 ×
     * 10000 gives progress 3000. The map is also centered on the seeked point.
     */
    private fun onSeekChanged(seek: ElevationProfileViewModel.SeekData<T>?) {
        if (seek == null) {
            Logger2.debug("onSeekChanged: null")
            primarySeries.hide()

            seekBar?.let {
                it.visibility = View.GONE
            }
        } else {
            Logger2.debug("onSeekChanged: $seek")
            val bounds = plot.bounds
            primarySeries.updateAndShow(seek.displayValue, bounds.minY.toDouble(), bounds.maxY.toDouble())

            seekBar?.let {
                it.visibility = if (isLarge) View.VISIBLE else View.GONE
                it.progress = (seek.viewportParam * it.max).toInt()
            }

            mapController?.centerPoint?.value = seek.datum.pos
            redraw()
        }
    }

    /**
     * A null position removes all four live markers. Otherwise they are moved together and one
     * redraw is requested.
     */
    private fun onLiveChanged(pos: ElevationProfileViewModel.LiveDisplayPos?) {
        if (pos == null) {
            allSeries.forEach { it.hide() }
        } else {
            val zero = plot.origin.y
            allSeries.forEach { it.updateAndShow(pos.displayX, zero.toDouble(), pos.displayY) }
            redraw()
        }
    }

    /**
     * With tickCount set, both axes use SUBDIVIDE by that count and ignore the model's step.
     * Without it, ticks advance by the model's step. The domain uses raw min/max, while the range
     * uses the padded bounds.
     */
    private fun onViewportChanged(viewport: ElevationProfileViewModel.ViewportDisplay) {
        Logger2.debug("onViewportChanged($this): domain ${viewport.domain} range ${viewport.range}")

        val domain = viewport.domain
        tickCount?.let { plot.setDomainStep(StepMode.SUBDIVIDE, it.toDouble()) } ?:
            plot.setDomainStep(StepMode.INCREMENT_BY_VAL, domain.step)
        plot.setDomainBoundaries(domain.min, domain.max, BoundaryMode.FIXED)

        val range = viewport.range
        tickCount?.let { plot.setRangeStep(StepMode.SUBDIVIDE, it.toDouble()) } ?:
            plot.setRangeStep(StepMode.INCREMENT_BY_VAL, range.step)
        plot.setRangeBoundaries(range.padMin, range.padMax, BoundaryMode.FIXED)

        redraw()
    }

    private fun onPlotTouch(event: MotionEvent) {
        // Converts the tap's screen X into a domain value on the series before seeking.
        eleModel.seekToPosition(plot.screenToSeriesX(event.x).toDouble(), true)
    }

    /**
     * Redraws the plot after a short delay, unless a redraw is already pending.
     */
    private fun redraw() {
        // The first request starts a 15 ms delayed job, and later requests while it is active
        // share that single plot.redraw. The job runs in the view lifecycle scope, so it does not
        // outlive that lifecycle.
        if (redrawJob?.isActive != true) {
            redrawJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                delay(15)
                plot.redraw()
            }
        }
    }

    /**
     * Max 10000 gives the seek bar a resolution of 1/10000 of the viewport. The listener is
     * attached only in large mode, and the bar is shown only there.
     */
    init {
        seekBar?.let { bar ->
            bar.max = 10000
            if (isLarge) bar.setOnSeekBarChangeListener(seekListener)
            bar.visibility = if (isLarge) View.VISIBLE else View.GONE
        }

        // Set before the observers below are attached.
        eleModel.decimals.value = if (isLarge) 4 else 3
        eleModel.series.observe(viewLifecycleOwner, ::onSeriesChanged)
        eleModel.liveDisplayPos.observe(viewLifecycleOwner, ::onLiveChanged)
        eleModel.seekData.observe(viewLifecycleOwner, ::onSeekChanged)
        eleModel.viewportDisplay.observe(viewLifecycleOwner, ::onViewportChanged)
        eleModel.summary.observe(viewLifecycleOwner) { headerView?.text = it }
        eleModel.highlightedViewportAreas.observe(viewLifecycleOwner) { highlightsLayer?.areas = it }
        eleModel.format.observe(viewLifecycleOwner) { plot.graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).format = it }

        // Selecting a highlighted area seeks by its tag. Clearing the selection writes a null tag.
        highlightsLayer?.areaSelected?.let { data ->
            data.observe(viewLifecycleOwner) { area ->
                eleModel.seekTag.value = area?.tag
            }
        }

        mapController?.centerPoint?.let { centerPoint ->
            centerPoint.observe(viewLifecycleOwner) { pos ->
                // Clear the highlighted position once the map no longer has a center point
                if (pos == null) {
                    // Clearing the map center also clears the seek position, which keeps the map
                    // and the profile cursor in step.
                    eleModel.seekPos.value = null
                }
            }
        }
    }

    /**
     * The observer is removed first so the lifecycle cannot call onDestroy again. onDestroy is
     * then called directly.
     */
    fun dispose() {
        viewLifecycleOwner.lifecycle.removeObserver(this)
        layoutListener.dispose()
        onDestroy()
    }

    @Suppress("unused") // used reflectively
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        // Detaches every listener this class installed and cancels a pending redraw, so no
        // callback reaches this instance afterwards.
        Logger2.debug("onDestroy($this)")
        panZoom?.setTouchListener(null)
        panZoom?.setListener(null)
        seekBar?.setOnSeekBarChangeListener(null)
        redrawJob?.cancel()
        viewLifecycleOwner.lifecycle.removeObserver(this)
    }

    /**
     * Replaces the plotted series. The previous elevation series and secondary series are removed
     * first, then the outer pan/zoom limits are set to the data domain and padded range.
     */
    private fun onSeriesChanged(data: ElevationProfileViewModel.SeriesData<T>?) {
        seriesData?.let { last ->
            last.elevationSeries.let { plot.removeSeries(it) }
            last.secondarySeries?.let { plot.removeSeries(it) }
        }

        seriesData = data

        val log: MutableList<String> = mutableListOf("onSeriesChanged")

        data?.let {
            plot.outerLimits.set(data.dataDomain.min, data.dataDomain.max, data.dataRange.padMin, data.dataRange.padMax)
            plot.calculateMinMaxVals()

            // Without a secondary series the elevation is drawn as an alert line. With one, it is
            // drawn as a red fill and the secondary series as a blue line on top.
            val format = if (data.secondarySeries == null) {
                formatters.alertLine
            } else {
                formatters.redFill
            }

            seriesFormatter = format
            plot.addSeries(data.elevationSeries, format)
            data.secondarySeries?.let {
                plot.addSeries(it, formatters.blueLine)
            }
            updateSurfaceRegions(data.elevationSeries.surfaces, data)

            primarySeries.updateBounds(data.dataRange.padMin, data.dataRange.padMax)

            log += "size: ${data.elevationSeries.size()},"
            log += "secondary: ${data.secondarySeries != null}"
            log += "series x: [${data.dataDomain.min}, ${data.dataDomain.max}],"
            log += "y: [${data.dataRange.padMin}, ${data.dataRange.padMax}]"
            log += "screen dimensions: [${plot.width}, ${plot.height}]"
        } ?: run {
            log += "empty data"
        }

        redraw()

        surfaceSummaryView?.let { summaryView ->
            val totalLength = data?.let { data.elevationSeries.adapter.toDisplayValue(data.dataDomain.max) } ?: 0.0
            val surfaces: List<TrackSpan<SurfaceType>> = data?.elevationSeries?.surfaces
                ?.takeUnless { totalLength.isInfinite() || totalLength.isNaN() } ?: listOf()

            log += "surfaces: $surfaces"
            summaryView.updateSummary(surfaces, totalLength)
        }
    }

    // Add diagonal stripes for unpaved (gravel) segments.
    private fun updateSurfaceRegions(surfaces: List<TrackSpan<SurfaceType>>, data: ElevationProfileViewModel.SeriesData<T>) {
        // Each surface span is converted from its track value to the raw domain and covers the
        // whole padded Y range. Unpaved spans get a white region tiled with the stripe bitmap,
        // unknown spans get plain white, and other groups get no region.
        if (seriesFormatter == null) return

        val min = data.dataRange.padMin
        val max = data.dataRange.padMax

        surfaces.forEach { surface ->
            val startX = data.elevationSeries.adapter.toRawDomain(surface.start)
            val endX = data.elevationSeries.adapter.toRawDomain(surface.end)

            when (surface.value?.group) {
                SurfaceGroup.Unpaved -> {
                    val region = RectRegion(startX, endX, min, max)
                    val regionFormatter = XYRegionFormatter(ContextCompat.getColor(RWApp.getApp(), R.color.plot_white))
                    regionFormatter.paint.setShader(BitmapShader(stripeBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT))
                    seriesFormatter?.addRegion(region, regionFormatter)
                }
                SurfaceGroup.Unknown -> {
                    val region = RectRegion(startX, endX, min, max)
                    val regionFormatter = XYRegionFormatter(ContextCompat.getColor(RWApp.getApp(), R.color.plot_white))
                    seriesFormatter?.addRegion(region, regionFormatter)
                }
                else -> Unit
            }
        }
    }

    override fun toString() =
        "EleProMan ${hashCode().toString(16)} ${eleModel.storeKey.split("-").first()}"

    companion object {
        // Tile used to fill unpaved regions with stripes
        private val stripeBitmapHolder = lazy {
            val context = RWApp.getApp();
            val stripeWidth = 8
            val stripeDescent = 1
            val metrics = context.resources.displayMetrics
            // The width is the density-scaled descent, clamped to at least 1 px, times 8. At
            // density 2.75 the descent is 2, so the tile is 16 × 1 px. Below density 1 the descent
            // clamps to 1, giving 8 px.
            val scaledWidth = max((stripeDescent * metrics.density).toInt(), 1) * stripeWidth
            Bitmap.createBitmap(scaledWidth, 1, Bitmap.Config.ARGB_8888).also { bitmap ->
                val drawableCanvas = Canvas(bitmap)
                // The drawable is stretched over the whole tile. If it cannot be loaded, the new
                // ARGB_8888 bitmap stays transparent.
                ContextCompat.getDrawable(context, R.drawable.plot_stripe)?.let { drawable ->
                    drawable.setBounds(0, 0, drawableCanvas.width, drawableCanvas.height)
                    drawable.draw(drawableCanvas)
                }
            }
        }

        /**
         * The tile is built on first access and then shared by every instance in the process.
         */
        private val stripeBitmap: Bitmap get() = stripeBitmapHolder.value
    }
}
