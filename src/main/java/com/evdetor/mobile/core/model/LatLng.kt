package com.evdetor.mobile.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

@Serializable
data class LatLng(val latitude: Double, val longitude: Double) : Parcelable {
    /**
     * Uses primitive comparison, so 0.0 equals -0.0 and a NaN coordinate only matches the same
     * instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LatLng) {
            return false
        }
        if (latitude != other.latitude) {
            return false
        }
        return longitude == other.longitude
    }

    /** Returns the bearing to the given location in [0..360).  */
    fun headingTo(other: LatLng): Double {
        val fromLat = latitude.toRadians()
        val fromLng = longitude.toRadians()
        val toLat = other.latitude.toRadians()
        val toLng = other.longitude.toRadians()

        val dLng = toLng - fromLng
        val heading = atan2(
            sin(dLng) * cos(toLat),
            cos(fromLat) * sin(toLat) - sin(fromLat) * cos(toLat) * cos(dLng)
        )
        // atan2 returns values in the range -pi..pi, correct for this
        val deg = heading.toDegrees() % 360
        // Maps the negative half onto 180..360, e.g. -90 becomes 270; the result stays in [0,
        // 360).
        return deg + if (deg >= 0) 0 else 360
    }

    override fun hashCode(): Int {
        // Adding 0.0 turns -0.0 into 0.0, so hashes agree with equals.
        var result = (latitude + 0.0).hashCode()
        // Same 31-multiplier scheme a generated data class would use, over latitude then
        // longitude.
        result = 31 * result + (longitude + 0.0).hashCode()
        return result
    }

    /**
     * Approximates the square distance in degrees between this point and another.
     */
    fun fastSquareDistanceTo(other: LatLng): Double {
        val dLng = (other.longitude - this.longitude)
        val dLat = (other.latitude - this.latitude)
        return dLng * dLng + dLat * dLat
    }

    /** Linearly interpolates between this point and [other] by [fraction].  */
    fun linearInterpolateTo(other: LatLng, fraction: Double): LatLng {
        val otherLng = other.longitude
        val thisLng = longitude

        val otherLat = other.latitude
        val thisLat = latitude

        return LatLng(
            thisLat + (otherLat - thisLat) * fraction,
            thisLng + (otherLng - thisLng) * fraction
        )
    }

    /**
     * Convenience function for calculating the distance between two LatLngs in meters using Haversine formula.
     *
     * @param other The other point.
     * @return The distance in meters between the two [LatLng]s.
     */
    fun distanceTo(other: LatLng): Double {
        return distanceBetween(this.latitude, this.longitude, other.latitude, other.longitude)
    }

    /**
     * Projects [this] onto the segment between [v1] and [v2].
     *
     * @param v1 Start point of a line segment.
     * @param v2 End point of a line segment.
     * @param constrain If true, the parameter is clamped to 0 and 1.
     * @return The parameter [t] value along the segment between [v1] and [v2] where [this] is located.
     */
    fun parameterAlongSegment(
        v1: LatLng,
        v2: LatLng,
        constrain: Boolean = true
    ): Double {

        // Reciprocal of the mean cosine of the two latitudes, so latitude differences are scaled
        // to match longitude degrees. Example: both ends at 60° give cos 0.5 and a factor of 2.
        val yFactor = 2.0 / (cos(v1.latitude.toRadians()) + cos(v2.latitude.toRadians()))

        // Project everything to the Mercator Plane defined by the line.
        val dx = v2.longitude - v1.longitude
        val dy = yFactor * (v2.latitude - v1.latitude)
        val x = longitude - v1.longitude
        val y = yFactor * (latitude - v1.latitude)

        val dot = dx * dx + dy * dy

        // If dot is approximately zero, we consider them the same points
        if (dot < 1e-15) {
            return 0.0
        }

        val t = (dx * x + dy * y) / dot

        // Unconstrained, t < 0 lies before v1 and t > 1 lies past v2.
        return if (constrain) t.coerceAtLeast(0.0).coerceAtMost(1.0) else t
    }

    /**
     * Translate the origin coordinate by the provided distance in the given direction.
     *
     * @param distanceMeters Distance to offset coordinates by in meters.
     * @param bearingRads Angle in radians (North = 0, going clockwise)
     * @return The offset lat/lng coordinate.
     */
    fun translate(distanceMeters: Double, bearingRads: Double): LatLng {
        val currentLatRad = latitude.toRadians()
        val currentLngRad = longitude.toRadians()

        // Arc length over the mean radius, e.g. 1000 m is about 1.57e-4 rad.
        val angularDistanceRadians = distanceMeters / HAVERSINE_METERS_PER_RAD

        val newLatRad = asin(
            sin(currentLatRad) * cos(angularDistanceRadians)
                    + cos(currentLatRad) * sin(angularDistanceRadians) * cos(bearingRads)
        )
        // Wrap the longitude back into -pi..pi
        val newLngRad = (currentLngRad - atan2(
            sin(bearingRads) * sin(angularDistanceRadians) * cos(currentLatRad),
            cos(angularDistanceRadians) - sin(currentLatRad) * sin(newLatRad)
        ) + PI) % (2 * PI) - PI

        val newLatDeg = newLatRad.toDegrees()
        val newLngDeg = newLngRad.toDegrees()

        return LatLng(newLatDeg, newLngDeg)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Rounds half up through a Long, e.g. 12.3456789 to 6 places becomes 12.345679.
     */
    private fun Double.roundTo(decimals: Int): Double {
        val multiplier = 10.0.pow(decimals)
        return (this * multiplier).roundToLong() / multiplier
    }

    override fun toString(): String {
        return StringBuilder()
            .append(latitude.takeIf { it.isFinite() }?.roundTo(6))
            .append(", ")
            .append(longitude.takeIf { it.isFinite() }?.roundTo(6))
            .toString()
    }

    /**
     * Field order must match Creator.createFromParcel: latitude first, then longitude.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeDouble(latitude)
        out.writeDouble(longitude)
    }

    class Creator : Parcelable.Creator<LatLng> {
        override fun createFromParcel(parcel: Parcel): LatLng {
            // Kotlin evaluates arguments left to right, so the first double read is the latitude.
            return LatLng(
                parcel.readDouble(),
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<LatLng?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /** Mean Earth radius in meters.  */
        const val HAVERSINE_METERS_PER_RAD = 6_371_000.0

        /**
         * Convenience function for calculating the distance between two LatLngs in meters using Haversine formula.
         *
         * @param startLatitude Latitude from the first point in degrees.
         * @param startLongitude Longitude from the first point in degrees.
         * @param endLatitude Latitude from the second point in degrees.
         * @param endLongitude Longitude from the second point in degrees.
         * @return The distance in meters between the two [LatLng]s.
         */
        fun distanceBetween(
            startLatitude: Double,
            startLongitude: Double,
            endLatitude: Double,
            endLongitude: Double
        ): Double {
            val startLatRad = startLatitude.toRadians()
            val endLatRad = endLatitude.toRadians()
            val deltaLng = (endLongitude - startLongitude).toRadians()
            val deltaLat = (endLatitude - startLatitude).toRadians()

            // a stays in [0, 1]; the atan2 form keeps c accurate for both tiny and near-antipodal
            // distances.
            val a = sin(deltaLat / 2.0).pow(2) + cos(startLatRad) * cos(endLatRad) * sin(deltaLng / 2.0).pow(2)
            val c = 2.0 * atan2(sqrt(a), sqrt(1 - a))

            // One degree of latitude comes out near 111,195 m with this radius.
            return HAVERSINE_METERS_PER_RAD * c
        }

        @JvmField
        val CREATOR: Parcelable.Creator<LatLng> = Creator()
    }
}
