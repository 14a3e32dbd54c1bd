/*
 * Adapts track points for charting one chosen data type. It reads the matching field and converts
 * it for display. The range comes from TrackInterpolator.rangeOf for that type. Elevation, grade
 * and temperature report a fixed range; all other types do not.
 */
package chart.series

import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.tracks.Track
import track.interpolation.TrackInterpolator

class TrackPointSeriesAdapter(
    interpolator: TrackInterpolator,
    private val dataType: Track.DataType,
) :
    SeriesAdapter<TrackPoint>(interpolator) {
    override val isFixedRange =
        dataType == Track.DataType.ELEVATION ||
                dataType == Track.DataType.GRADE ||
                dataType == Track.DataType.TEMP

    /**
     * The cast requires the interpolator to be a TrackInterpolator, as the constructor enforces.
     */
    override val rawRange: Pair<Double, Double>?
        get() = (interpolator as TrackInterpolator).rangeOf(dataType)

    /**
     * Grade is scaled by 100, so 0.05 shows as 5. Speed is multiplied by METERS_TO_BIG and then by
     * 3600. Types without a branch pass through unchanged.
     */
    override fun toDisplayValue(v: Double) = when (dataType) {
        Track.DataType.ELEVATION -> v * RWConvertBase.METERS_TO_SMALL
        Track.DataType.GRADE -> v * 100
        Track.DataType.TEMP -> v * RWConvertBase.TEMP_CONVERSION + RWConvertBase.TEMP_DELTA
        Track.DataType.SPEED -> v * RWConvertBase.METERS_TO_BIG * 3600
        else -> v
    }

    /**
     * The position comes from the interpolator instead of a field of the point.
     */
    override fun rawDomainOf(datum: TrackPoint) =
        interpolator.positionAt(datum)

    /**
     * Types not listed, ELEVATION included, read the ele field.
     */
    override fun rawValueOf(datum: TrackPoint): Double? = when (dataType) {
        Track.DataType.GRADE -> datum.grade
        Track.DataType.TEMP -> datum.temp
        Track.DataType.HR -> datum.hr
        Track.DataType.CAD -> datum.cad
        Track.DataType.WATTS -> datum.watts
        Track.DataType.SPEED -> datum.speed
        else -> datum.ele
    }.takeUnless {
        it == Track.invalids[dataType.ordinal]
    }
}
