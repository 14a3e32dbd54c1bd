/*
 * Base for turning records from a DatasetInterpolator into chart values. Subclasses supply each
 * record's raw domain and raw value, the raw range and a value conversion. This class converts
 * domains between units according to the interpolator's domain axis and maps the raw range through
 * toDisplayValue.
 */
package chart.series

import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator

abstract class SeriesAdapter<T>(protected val interpolator: DatasetInterpolator<T>) {

    /**
     * Identity has no range, a zero domain and no values, so displayValueOf always returns null.
     */
    class Identity<U>(interpolator: DatasetInterpolator<U>) :
        SeriesAdapter<U>(interpolator) {
        override val rawRange: Pair<Double, Double>? = null
        override fun rawDomainOf(datum: U): Double = 0.0
        override fun rawValueOf(datum: U): Double? = null
        override fun toDisplayValue(v: Double) = v
    }

    /**
     * interpolator.domain must be non-null, or the !! throws. For TIME, 2.5 becomes 150.
     */
    open fun toDisplayDomain(v: Double) :  Double =
        v * when (interpolator.domain!!) {
            DatasetInterpolator.DomainAxis.TIME -> 60.0
            DatasetInterpolator.DomainAxis.DISTANCE -> RWConvertBase.BIG_TO_METERS
        }


    /**
     * For TIME this undoes toDisplayDomain, turning 150 back into 2.5.
     */
    open fun toRawDomain(v: Double): Double =
        when (interpolator.domain!!) {
            DatasetInterpolator.DomainAxis.TIME -> v / 60.0
            DatasetInterpolator.DomainAxis.DISTANCE -> v * RWConvertBase.METERS_TO_BIG
        }


    abstract fun toDisplayValue(v: Double): Double

    /**
     * Both ends go through toDisplayValue; the result is null when the subclass reports no raw
     * range.
     */
    val displayRange: Pair<Double, Double>?
        get() = rawRange?.let { (min, max) ->
            toDisplayValue(min) to toDisplayValue(max)
        }

    protected abstract val rawRange: Pair<Double, Double>?
    protected abstract fun rawDomainOf(datum: T): Double
    protected abstract fun rawValueOf(datum: T): Double?

    private var fixedRange = false

    /**
     * fixedRange is never set in this class, so this returns false unless a subclass overrides it.
     */
    open val isFixedRange
        get() = fixedRange

    /**
     * The raw domain is passed through toRawDomain, giving the same units as ElevationSeries.getX.
     */
    fun domainOf(datum: T): Double = rawDomainOf(datum).let { toRawDomain(it) }

    /**
     * A null raw value stays null and skips conversion.
     */
    fun displayValueOf(datum: T): Double? = rawValueOf(datum)?.let { toDisplayValue(it) }

}
