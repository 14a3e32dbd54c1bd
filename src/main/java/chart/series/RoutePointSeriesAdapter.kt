/*
 * Adapts route points for charting, with distance as the domain and elevation as the value, scaled
 * by the small-unit factor for display. The range is the interpolator's elevation minimum and
 * maximum, and the range is always reported as fixed.
 */
package chart.series

import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator

class RoutePointSeriesAdapter(interpolator: DatasetInterpolator<RoutePoint>) :
    SeriesAdapter<RoutePoint>(interpolator) {

    override val isFixedRange = true

    /**
     * The cast requires the interpolator to also implement DatasetInterpolator.ElevationRanged;
     * otherwise reading the range throws ClassCastException.
     */
    override val rawRange: Pair<Double, Double>?
        get() = (interpolator as DatasetInterpolator.ElevationRanged)
            .elevationMinMax

    override fun toDisplayValue(v: Double) = v * RWConvertBase.METERS_TO_SMALL

    override fun rawDomainOf(datum: RoutePoint) = datum.distance

    override fun rawValueOf(datum: RoutePoint) = datum.elevation
}
