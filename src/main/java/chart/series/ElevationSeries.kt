/*
 * Exposes a DatasetInterpolator to Androidplot as an ordered XY series with at most maxPointCount
 * evenly spaced samples. Each index is multiplied by a fixed step to get a domain position, which
 * is then interpolated. The SeriesAdapter converts the result to display units, and toPlotY shifts
 * and scales it into plot coordinates. Bounds are computed once in init while the offsets and
 * scale still hold their defaults, so later setter calls do not change minMax().
 */
package chart.series

import com.androidplot.xy.FastXYSeries
import com.androidplot.xy.OrderedXYSeries
import com.androidplot.xy.RectRegion
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator
import kotlin.math.min

class ElevationSeries<T>(
    private val interpolator: DatasetInterpolator<T>,
    val adapter: SeriesAdapter<T>,
    maxPointCount: Double,
    private val title: String = ""
) :
    FastXYSeries, OrderedXYSeries {

    private val pointCount: Int
    private var yOffset = 0.0
    private var xOffset = 0.0
    private var yScale = 1.0
    private val step: Double
    private val bounds: RectRegion
    private var cache: Sample<T>? = null

    private class Sample<T>(val index: Int, val domainValue: Double, val value: T?)

    init {
        /**
         * The point count is the smaller of maxPointCount and the interpolator size, clamped at
         * zero; size 250 with maxPointCount 100 gives 100 points.
         */
        pointCount = min(maxPointCount, interpolator.size).coerceAtLeast(0.0).toInt()
        /**
         * The divisor is at least 1, so an empty series never divides by zero; 250 / 100 gives a
         * step of 2.5 domain units per index.
         */
        step = interpolator.size / 1.0.coerceAtLeast(pointCount.toDouble())
        /**
         * Without a display range, the y bounds collapse to 0..0.
         */
        val minMax = adapter.displayRange ?: Pair(0.0, 0.0)
        bounds = RectRegion(
            adapter.toRawDomain(0.0),
            adapter.toRawDomain(interpolator.size),
            toPlotY(minMax.first),
            toPlotY(minMax.second)
        )
    }

    val surfaces: List<TrackSpan<SurfaceType>>
        get() = interpolator.surfaces


    // Keeps the most recently requested sample, so repeated lookups of one index interpolate once
    private fun sampleAt(index: Int) = if (cache?.index == index) cache else {
        val domainValue = index * step
        val value = interpolator.interpolatedAt(domainValue)
        Sample(index, domainValue, value)
    }.also { cache = it }


    /**
     * A null sample, or a datum without a display value, plots at 0.
     */
    override fun getY(i: Int) = sampleAt(i)?.value
        ?.let { adapter.displayValueOf(it) }
        ?.let { toPlotY(it) } ?: 0.0


    private fun toPlotY(y: Number): Double {
        // The value has xOffset subtracted, is multiplied by yScale and then has yOffset added;
        // the defaults 0, 1 and 0 return y unchanged.
        return (y.toDouble() - xOffset) * yScale + yOffset
    }

    /**
     * The sample's domain value is in interpolator units and goes through the adapter's
     * toRawDomain to give x.
     */
    override fun getX(i: Int) = sampleAt(i)?.let { adapter.toRawDomain(it.domainValue) }

    override fun getXOrder(): OrderedXYSeries.XOrder {
        // Domain values are index times one fixed step, so they rise with the index whenever that
        // step is positive.
        return OrderedXYSeries.XOrder.ASCENDING
    }

    override fun minMax(): RectRegion {
        return bounds
    }

    override fun size(): Int {
        return pointCount
    }


    override fun getTitle(): String {
        return title
    }

    fun setYOffset(yOffset: Double) {
        this.yOffset = yOffset
    }

    fun setXOffset(xOffset: Double) {
        this.xOffset = xOffset
    }

    fun setYScale(yScale: Double) {
        this.yScale = yScale
    }
}
