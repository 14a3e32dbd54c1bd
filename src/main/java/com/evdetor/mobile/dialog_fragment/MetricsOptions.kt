/*
 * Holds the choices for a metrics chart: which data types a track can show, whether it has time
 * data, and the selected domain axis and data type, parcelable so it can travel in a bundle.
 */
package com.evdetor.mobile.dialog_fragment

import android.os.Parcelable
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator
import kotlinx.parcelize.Parcelize

@Parcelize
data class MetricsOptions(
    val available: List<Track.DataType> = emptyList(),
    val hasTime: Boolean = false,
    var domain: DatasetInterpolator.DomainAxis = DatasetInterpolator.DomainAxis.DISTANCE,
    var type: Track.DataType = Track.DataType.ELEVATION,
) : Parcelable {
    companion object {
        /**
         * ELEVATION and TIME are not in this list; time is reported separately through hasTime.
         */
        private val DEFAULT_TYPES = listOf(
            Track.DataType.HR,
            Track.DataType.CAD,
            Track.DataType.WATTS,
            Track.DataType.SPEED,
            Track.DataType.GRADE,
            Track.DataType.TEMP,
        )

        fun create(
            data: Track,
            domain: DatasetInterpolator.DomainAxis,
            type: Track.DataType,
        ) : MetricsOptions {
            val available = mutableListOf<Track.DataType>()

            // Keeps the DEFAULT_TYPES order, so a track with SPEED and HR data yields [HR, SPEED].
            for(t in DEFAULT_TYPES)
                if(data.hasData(t)) available.add(t)
            val hasTime = data.hasData(Track.DataType.TIME)
            return MetricsOptions(available, hasTime, domain, type)
        }
    }
}
