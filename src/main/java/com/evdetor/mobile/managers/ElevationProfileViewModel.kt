/*
 * Turns a dataset interpolator and its series adapters into eagerly started state flows that an
 * elevation profile chart reads. `setSources`, the grid width, `decimals`, the metric-units
 * preference and a version counter feed `series`. `series` and the zoom bounds produce
 * `viewportDisplay`, which in turn feeds `seekData` and `highlightedViewportAreas`. The view model
 * registers as change listener only on the current interpolator, and each change callback bumps
 * the version so every dependent flow recomputes. `ViewModelLazy` fetches instances from a
 * `ViewModelStore` under a key built from the class names and a caller key.
 */
package com.evdetor.mobile.managers

import android.graphics.RectF
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import app.main.RWAppHelper
import chart.series.AxisScale
import chart.series.ElevationSeries
import chart.series.SeriesAdapter
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.core.model.TruncatingFormat
import com.evdetor.mobile.lib.util.mapPair
import com.evdetor.mobile.lib.util.nonNullPair
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator
import com.evdetor.mobile.view_models.maps.MapModelTroutes
import logging.Logger2
import java.text.Format
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn

/**
 * T is the datum type of the dataset; implementing ChangeListener lets the interpolator set in
 * `setSources` report changes back through `onChanged`.
 */
class ElevationProfileViewModel<T>(
    val storeKey: String
) : ViewModel(), DatasetInterpolator.ChangeListener<T> {

    /**
     * The three inputs are replaced together by `setSources`; a null `secondaryAdapter` means only
     * the elevation series is built.
     */
    data class SourceSet<U>(val interpolator: DatasetInterpolator<U>,
                            val elevationAdapter: SeriesAdapter<U>,
                            val secondaryAdapter: SeriesAdapter<U>?)

    /**
     * Together with `adapter`, this fills the initial `SourceSet`, so `interpolator` and
     * `elevationAdapter` have a value before `setSources` is first called.
     */
    private val dataset = DatasetInterpolator.Empty<T>()
    private val adapter = SeriesAdapter.Identity(dataset)

    /**
     * These getters read `sources.value` on every access, so after `setSources` they return the
     * new set's members.
     */
    private val interpolator get() = sources.value.interpolator
    private val elevationAdapter get() = sources.value.elevationAdapter

    val routeSelection = MutableStateFlow<MapModelTroutes.TrackState?>(null)

    /**
     * A StateFlow drops a value equal to its current one, so the counter gives `versionState` a
     * new value on each change; this forces the combines that include it to run again.
     */
    private val version = AtomicInteger(0)
    private val versionState = MutableStateFlow(version.get())

    private val sources = MutableStateFlow(SourceSet(dataset, adapter, null))

    /**
     * The width starts at 100 and is only ever raised by `onGridSizeChanged`; the 30 ms debounce
     * merges bursts of layout changes into one series rebuild.
     */
    private val gridWidth = MutableStateFlow(100)
    private val debouncedGridWidth = gridWidth.debounce(30)

    val format = MutableStateFlow<Format>(TruncatingFormat(false))
    val decimals = MutableStateFlow(3)
    val summaryProvider = MutableStateFlow<(T) -> List<String>>({ emptyList() })

    data class SeekPos<U>(val datum: U, val fromUser: Boolean)
    val seekPos = MutableStateFlow<SeekPos<T>?>(null)

    /**
     * The value is not read when building series; including it in the combine only makes a
     * preference change rebuild them.
     */
    private val metricUnits: StateFlow<Any?> = RWAppHelper.instance.getPrefs().observe("remote.metric_units")

    data class SeriesData<U>(
        val elevationSeries: ElevationSeries<U>,
        val secondarySeries: ElevationSeries<U>?,
        val dataRange: AxisScale,
        val dataDomain: AxisScale,
    )

    /**
     * The debounced width becomes the series point count, and `decimals` becomes the step passed
     * to `AxisScale.computeRange`; the result is null while the interpolator reports size zero or
     * less.
     */
    val series = combine(sources, debouncedGridWidth, decimals, versionState, metricUnits) { source, width, dec, ver, metric ->
        buildSeriesData(source, width, dec)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)


    /**
     * Bounds are stored as data points rather than raw positions, and `zoomed` records whether
     * they cover less than the whole dataset.
     */
    private data class ViewportBounds<U>(
        val min: U,
        val max: U,
        val zoomed: Boolean,
    ) {
        // Compares both ends by their interpolator positions with a tolerance of 0.0001;
        // `updateViewportBounds` uses it to skip emitting bounds that barely moved.
        fun isSimilarTo(interp: DatasetInterpolator<U>, other: ViewportBounds<U>): Boolean {
            fun positionsClose(o1: U, o2: U): Boolean {
                val delta = abs(interp.positionAt(o1) - interp.positionAt(o2))
                return delta < 0.0001
            }
            return zoomed == other.zoomed &&
                    positionsClose(min, other.min) &&
                    positionsClose(max, other.max)
        }
    }

    private val viewportBounds = MutableStateFlow<ViewportBounds<T>?>(null)

    data class ViewportDisplay(val domain: AxisScale, val range: AxisScale)

    /**
     * The initial value is built from nulls, which gives the default domain and range from
     * `buildViewport`.
     */
    val viewportDisplay = combine(viewportBounds, series, decimals) { bounds, seriesData, dec ->
        buildViewport(bounds, seriesData, dec)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, buildViewport<T>(null, null, null))

    data class SeekData<U>(
        val displayValue: Double,
        val viewportParam: Double,
        val datum: U,
        val fromUser: Boolean,
    )

    /**
     * The version value is ignored; it is there so seek data is recomputed when the dataset
     * changes under an unchanged seek position.
     */
    val seekData = combine(sources, seekPos, viewportDisplay, versionState) { source, pos, viewport, _ ->
        computeSeekData(source, pos, viewport)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    data class LiveDisplayPos(val displayX: Double, val displayY: Double)

    /**
     * Unlike `seekPos`, this holds a datum found directly from a raw interpolator position in
     * `setSeekDatum`, and it only drives `liveDisplayPos` and `summary` refreshes.
     */
    private val seekDatum = MutableStateFlow<T?>(null)
    val liveDisplayPos = combine(sources, seekDatum, versionState) { source, datum, _ ->
        computeDisplayPos(source, datum)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * `seekDatum` and the version only act as triggers; the text comes from `seekPos` and the
     * provider.
     */
    var summary = combine(sources, seekPos, summaryProvider, versionState, seekDatum) { source, pos, provider, _, _ ->
        resolveSummary(source, pos, provider)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "")
        private set

    val showAxes = MutableStateFlow(true)
    val showLabels = MutableStateFlow(true)
    data class HighlightedSection<U>(val start: U, val end: U, val tag: Any?)
    val highlightedSections = MutableStateFlow<List<HighlightedSection<T>>?>(null)
    val highlightTag = MutableStateFlow<Any?>(null)
    val seekTag = MutableStateFlow<Any?>(null)
    val showViewportArea = MutableStateFlow(true)

    data class HighlightedViewportArea(val start: Double, val end: Double, val tag: Any?,
                                      val active: Boolean, val show: Boolean)

    /**
     * The `showViewportArea` flag reaches the builder under the parameter name `zoomed`.
     */
    val highlightedViewportAreas = combine(sources, highlightedSections, highlightTag, viewportDisplay, showViewportArea) { source, list, tag,viewport, zoomed ->
        buildHighlightedViewportAreas(source, list, tag, viewport, zoomed)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    companion object {
        // Each section's endpoints are turned into fractions of the viewport. For example, with
        // viewport positions 200..600, an endpoint at position 300 gives (300-200)/400 = 0.25.
        // Only sections with at least one endpoint inside 0..1 are kept; with no viewport or no
        // section list the result is null.
        private fun <T> buildHighlightedViewportAreas(
            source: SourceSet<T>,
            list: List<HighlightedSection<T>>?,
            highlightTag: Any?,
            viewport: ViewportDisplay?,
            zoomed: Boolean,
        ): List<HighlightedViewportArea>? {
            if (viewport == null) return null
            list ?: return null
            val vpMin = toAdapterPosition(source, viewport.domain.min)
            val vpMax = toAdapterPosition(source, viewport.domain.max)
            val viewportRange = 0.0..1.0
            val viewportLength = vpMax - vpMin
            return list.map { section ->
                val active = section.tag == highlightTag
                // The active section, the one whose tag equals `highlightTag`, is always shown;
                // the others only when the flag is set.
                val show = active || zoomed
                HighlightedViewportArea(normalizedPosition(source, vpMin, viewportLength, section.start),
                    normalizedPosition(source, vpMin, viewportLength, section.end),
                    section.tag, active, show)
            }.filter { viewportRange.contains(it.start) || viewportRange.contains(it.end) }
        }

        // Returns null when there is no datum, or when the adapter gives no display value for it;
        // x is the datum's domain value.
        private fun <T> computeDisplayPos(
            source: SourceSet<T>,
            datum: T?
        ): LiveDisplayPos? {
            if (datum == null) return null
            val adapter = source.elevationAdapter
            val elevation = adapter.displayValueOf(datum) ?: return null
            return LiveDisplayPos(adapter.domainOf(datum), elevation)
        }

        // `viewportParam` is the seek point's fraction of the visible domain. For example, domain
        // 0..10 with the seek point at 2.5 gives 0.25.
        private fun <T> computeSeekData(
            source: SourceSet<T>,
            datum: SeekPos<T>?,
            viewport: ViewportDisplay?
        ): SeekData<T>? {
            if (datum == null || viewport == null) return null
            val seek = source.elevationAdapter.domainOf(datum.datum)
            val vpd = (seek - viewport.domain.min) / (viewport.domain.max - viewport.domain.min)
            return SeekData(seek, vpd, datum.datum, datum.fromUser)
        }

        // The point count comes from the grid width and the step from `decimals`. With a secondary
        // adapter, the base series is rescaled onto the secondary axis: Y scale is the secondary
        // padRange divided by the base padRange, so 50 over 200 gives 0.25, offset by the
        // secondary padMin. The secondary range then becomes the chart's data range.
        private fun <T> buildSeriesData(
            source: SourceSet<T>,
            pointCount: Int,
            step: Int
        ): SeriesData<T>? {
            val size = source.interpolator.size
            if (size <= 0.0) {
                Logger2.log("getSeries: empty interpolator, ignoring")
                return null
            }
            val (baseSeries, baseRange) = buildSeriesAndRange(source, pointCount, step)
            val secondaryPair = buildSecondarySeries(source, pointCount)
            val (secSeries, dataRange) = if (secondaryPair != null) {
                val (series, range) = secondaryPair
                baseSeries.setXOffset(baseRange.padMin)
                baseSeries.setYScale(range.padRange / baseRange.padRange)
                baseSeries.setYOffset(range.padMin)
                series to range
            } else null to baseRange
            // The domain spans the observed X extent of the base series.
            val observedRange = baseSeries.minMax()
            val dataDomain = AxisScale.computeRange(observedRange.minX.toDouble(), observedRange.maxX.toDouble())

            return SeriesData(baseSeries, secSeries, dataRange, dataDomain)
        }

        // While a seek position exists, the provider's lines are joined with " · "; otherwise the
        // interpolator's own summary is shown.
        private fun <T> resolveSummary(
            source: SourceSet<T>,
            datum: SeekPos<T>?,
            summaryProvider: (T) -> List<String>,
        ): String? {
            return if (datum != null) {
                summaryProvider(datum.datum).joinToString(" · ")
            } else {
                source.interpolator.summary
            }
        }

        // Without series data, a fixed default domain and a 0..90 range are returned. When zoomed,
        // the bound data points are mapped into the domain and clamped to the data domain; for
        // example, data 0..50 with bounds 40..60 gives 40..50. If `computeRange` returns null, the
        // full data domain is kept.
        private fun <T> buildViewport(
            bounds: ViewportBounds<T>?,
            series: SeriesData<T>?,
            decimals: Int?,
        ): ViewportDisplay {
            if (series == null) {
                return ViewportDisplay(
                    AxisScale.computeRange(0.0, RWConvertBase.BIG_TO_METERS),
                    AxisScale.computeRange(0.0, 90.0, 4))
            }

            var domain = series.dataDomain
            bounds?.takeIf { it.zoomed }?.let { bounds ->
                val adapter = series.elevationSeries.adapter
                val dataMin = adapter.domainOf(bounds.min)
                val dataMax = adapter.domainOf(bounds.max)
                // keep the zoomed domain inside the data's domain
                val min = dataMin.coerceAtLeast(domain.min)
                val max = dataMax.coerceAtMost(domain.max)
                val zoomedDomain = AxisScale.computeRange(min, max,
                    5, adapter.isFixedRange)
                if (zoomedDomain != null) {
                    domain = zoomedDomain
                }
            }

            return ViewportDisplay(domain, series.dataRange)
        }

        private fun <T> buildSeriesAndRange(
            source: SourceSet<T>,
            pointCount: Int,
            step: Int
        ): Pair<ElevationSeries<T>, AxisScale> {
            val series = ElevationSeries(source.interpolator, source.elevationAdapter, pointCount.toDouble())
            val observedRange = series.minMax()
            // For example, if the converted span is 90 and the observed Y runs 100..120, `maxZ`
            // becomes 190; with Y 100..300 it stays 300.
            val observedDiff = source.elevationAdapter.toDisplayValue(90.0)
            val minZ = observedRange.minY.toDouble()
            // keep a minimum vertical span above the lowest point
            val maxZ = observedRange.maxY.toDouble().coerceAtLeast(minZ + observedDiff)
            val dataRange = AxisScale.computeRange(minZ, maxZ, step, source.elevationAdapter.isFixedRange)
            return series to dataRange
        }

        // A secondary adapter without a `displayRange` gets an axis computed over 0..0.
        private fun <T> buildSecondarySeries(
            source: SourceSet<T>,
            pointCount: Int
        ): Pair<ElevationSeries<T>, AxisScale>? {
            return source.secondaryAdapter?.let { sec ->
                val secondarySeries = ElevationSeries(source.interpolator, sec, pointCount.toDouble())
                val (secMin, secMax) = sec.displayRange ?: (0.0 to 0.0)
                val secondaryRange = AxisScale.computeRange(secMin, secMax, 5, sec.isFixedRange)
                secondarySeries to secondaryRange
            }
        }

        // Resolves the view model on the first `value` read and caches it. Equal keys in the same
        // store return the same instance through `ViewModelProvider.get`.
        class ViewModelLazy<T : Any, VM: ElevationProfileViewModel<T>>(private val viewModelClass: KClass<VM>,
                                                                       private val typeParamClass: KClass<T>,
                                                                       private val keyProducer: () -> String?,
                                                                       private val storeProducer: () -> ViewModelStore,
        ) : Lazy<VM> {
            private var cachedViewModel: VM? = null
            // "<view model class><<type class>>-<producer key>"
            private val key: String by lazy {
                // A null producer key becomes "default". A class without a qualified name falls
                // back to "unnamed:" plus its hash code.
                val producerKey = keyProducer() ?: "default"
                "${viewModelClass.qualifiedName ?: "unnamed:${viewModelClass.hashCode()}"}<${typeParamClass.qualifiedName ?: "unnamed:${typeParamClass.hashCode()}"}>-$producerKey"
            }
            /**
             * The factory ignores the requested class and always builds an
             * `ElevationProfileViewModel` whose `storeKey` is the same key used for the lookup.
             */
            private val factory = object: ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <V : ViewModel> create(modelClass: Class<V>): V = ElevationProfileViewModel<T>(key) as V
            }
            /**
             * `storeProducer` is called only while nothing is cached.
             */
            override val value: VM
                get() = cachedViewModel ?: ViewModelProvider(storeProducer(), factory).get(key, viewModelClass.java).also { cachedViewModel = it }

            override fun isInitialized() = cachedViewModel != null
        }

        /**
         * Lazily gets the profile model of type T kept in storeOwner's store under key.
         */
        @Suppress("UNCHECKED_CAST")
        inline fun <reified T : Any> viewModels(noinline key: () -> String?, noinline storeOwner: () -> ViewModelStoreOwner) =
            ViewModelLazy(ElevationProfileViewModel::class as KClass<ElevationProfileViewModel<T>>, T::class, key) { storeOwner().viewModelStore }

        // Logs class names and interpolator sizes of the outgoing and incoming sources, one line
        // per member.
        private fun <T> logSources(old: SourceSet<T>, new: SourceSet<T>) {
            val oldInterpolator = "${old.interpolator.javaClass.simpleName}:${old.interpolator.size}"
            val newInterpolator = "${new.interpolator.javaClass.simpleName}:${new.interpolator.size}"
            val oldElevationAdapter = old.elevationAdapter.javaClass.simpleName
            val newElevationAdapter = new.elevationAdapter.javaClass.simpleName
            val oldSecondaryAdapter = old.secondaryAdapter?.javaClass?.simpleName
            val newSecondaryAdapter = new.secondaryAdapter?.javaClass?.simpleName
            Logger2.log("sources interp: $oldInterpolator -> $newInterpolator")
            Logger2.log("sources ele: $oldElevationAdapter -> $newElevationAdapter")
            Logger2.log("sources sec: $oldSecondaryAdapter -> $newSecondaryAdapter")
        }

        // Maps a display-domain value to an interpolator position through the elevation adapter.
        private fun <T> toAdapterPosition(source: SourceSet<T>, adapterDist: Double): Double =
            source.elevationAdapter.toDisplayDomain(adapterDist)

        // Returns the datum's interpolator position relative to `offset`, in units of `scale`.
        private fun <T> normalizedPosition(
            source: SourceSet<T>,
            offset: Double,
            scale: Double,
            datum: T
        ): Double {
            val datumDistance = source.interpolator.positionAt(datum)
            return (datumDistance - offset) / scale
        }

    }


    /**
     * The width is rounded and raised to at least 100, and a null rect counts as 100. The stored
     * width is only ever raised: a width of 80.4 becomes 100 and changes nothing at the start,
     * while 320.6 becomes 321 and replaces the stored value.
     */
    fun onGridSizeChanged(rect: RectF?) {
        var target = rect
            ?.let { it.right - it.left }
            ?.let { it.roundToInt() }
            ?.let { it.coerceAtLeast(100) }
            ?: 100

        if (target > gridWidth.value) {
            Logger2.log("onGridSizeChanged: Increasing target grid width from ${gridWidth.value} to $target")
            gridWidth.value = target
        }
    }

    /**
     * Both ends are mapped to interpolator positions and then to data points; if either has no
     * data point, nothing changes. `zoomed` is true when an end lies more than 0.001 inside
     * 0..size. For example, with size 1000, 0..1000 is not zoomed but 0..800 is.
     */
    fun updateViewportBounds(min: Double, max: Double) {
        val elevationAdapter = elevationAdapter
        val mappedPair = (min to max).mapPair { elevationAdapter.toDisplayDomain(it) }
        val offsetPair = mappedPair.mapPair { interpolator.interpolatedAt(it) }
        val nnPair = offsetPair.nonNullPair() ?: return
        val zoomed =  (mappedPair.first > 0.001 || mappedPair.second < interpolator.size - 0.001)
        val newBounds = ViewportBounds<T>(nnPair.first, nnPair.second, zoomed)
        if (viewportBounds.value?.isSimilarTo(interpolator, newBounds) != true) {
            viewportBounds.value = newBounds
        }
    }

    /**
     * The fraction is taken of the visible domain; domain 2..6 with fraction 0.5 seeks to 4. NaN
     * or infinite results, such as from infinite domain bounds, are dropped.
     */
    fun seekToFraction(fraction: Double, fromUser: Boolean) {
        val min = viewportDisplay.value.domain.min
        val max = viewportDisplay.value.domain.max
        val position = min + (fraction * (max - min))
        if (position.isInfinite() || position.isNaN()) return
        seekToPosition(position, fromUser)
    }

    /**
     * Converts the display value to an interpolator position before looking up the datum.
     */
    fun seekToPosition(position: Double, fromUser: Boolean) {
        val adapterPosition = elevationAdapter.toDisplayDomain(position)
        postSeekPosition(adapterPosition, fromUser)
    }

    /**
     * `posX` is used as an interpolator position without adapter conversion; null clears the live
     * position.
     */
    fun setSeekDatum(posX: Double?) {
        seekDatum.value = posX?.let { interpolator.interpolatedAt(it) }
    }

    fun clearViewportBounds() {
        viewportBounds.value = null
    }

    /**
     * Unregistering has to read `sources.value` before it is replaced, and registering afterwards
     * leaves the view model listening only to the new interpolator.
     */
    fun setSources(interpolator: DatasetInterpolator<T>, elevationAdapter: SeriesAdapter<T>, secondaryAdapter: SeriesAdapter<T>?) {
        sources.value.interpolator.unregisterChangeListener(this)

        val oldSources = sources.value
        val newSources = SourceSet(interpolator, elevationAdapter, secondaryAdapter)
        logSources(oldSources, newSources)
        sources.value = newSources

        sources.value.interpolator.registerChangeListener(this)
    }

    /**
     * If no datum exists at that position, the previous `seekPos` is kept.
     */
    private fun postSeekPosition(adapterDist: Double, fromUser: Boolean) {
        interpolator.interpolatedAt(adapterDist)?.apply {
            seekPos.value = SeekPos(this, fromUser)
        }
    }

    /**
     * Any change from the interpolator bumps the version, which refreshes series, seek data, live
     * position and summary.
     */
    override fun onChanged(interpolator: DatasetInterpolator<T>) {
        versionState.value = version.incrementAndGet()
    }
}
