/*
 * Axis-aligned box stored as its northeast and southwest corners. Both axes use plain numeric
 * comparisons, so containment and overlap tests assume southwest is not greater than northeast on
 * either axis, which isWellFormed checks. Builder keeps running minima and maxima, and both
 * including overloads pass the current corners plus the new data through it to get the envelope.
 * The box is written to a Parcel northeast first, or serialized as a flat four-number list
 * starting with the southwest corner.
 */
package com.evdetor.mobile.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.math.max
import kotlin.math.min

@Serializable(with = LatLngBounds.Serializer::class)
data class LatLngBounds(val northeast: LatLng, val southwest: LatLng) : Parcelable {
    /**
     * Reads the corners in the order writeToParcel writes them: northeast, then southwest.
     */
    class Creator : Parcelable.Creator<LatLngBounds> {
        override fun createFromParcel(parcel: Parcel): LatLngBounds {
            return LatLngBounds(
                LatLng.CREATOR.createFromParcel(parcel),
                LatLng.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<LatLngBounds?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Clamps each coordinate of p into the box, e.g. southwest (0,0) and northeast (10,10) turn
     * (12,-5) into (10,0). Inverted bounds return p untouched, because coerceIn throws when its
     * minimum exceeds its maximum.
     */
    fun constrain(p: LatLng): LatLng {
        if (!isWellFormed()) {
            return p
        }

        return LatLng(
            p.latitude.coerceIn(southwest.latitude, northeast.latitude),
            p.longitude.coerceIn(southwest.longitude, northeast.longitude),
        )
    }

    /**
     * Plain average of the corner coordinates, e.g. southwest (0,0) and northeast (10,20) give
     * (5,10), with no spherical correction.
     */
    val center: LatLng
        get() = LatLng(
            (southwest.latitude + northeast.latitude) / 2.0,
            (southwest.longitude + northeast.longitude) / 2.0
        )

    /**
     * Returns a new bounds increased by the specified amount in all directions.
     *
     * @param amountMeters Distance to increase the diagonal.
     */
    fun grow(amountMeters: Double): LatLngBounds {
        // LatLng.translate moves each corner amountMeters along the fixed NORTHEAST or SOUTHWEST
        // bearing constant, and the result is not passed through Builder.
        return LatLngBounds(
            northeast.translate(amountMeters, NORTHEAST),
            southwest.translate(amountMeters, SOUTHWEST)
        )
    }

    /**
     * @param other The bounds to extend this bounds with.
     * @return A new bounds extended in all directions with [other].
     */
    fun including(other: LatLngBounds): LatLngBounds {
        // Going through Builder takes the minimum and maximum over all four corners, so even an
        // inverted receiver yields a well-formed envelope.
        return Builder()
            .include(northeast)
            .include(southwest)
            .include(other.northeast)
            .include(other.southwest)
            .build()
    }

    /**
     * @param latLng The coordinate to extend the bounds with.
     * @return A new bounds extended to include [latLng].
     */
    fun including(latLng: LatLng): LatLngBounds {
        return Builder()
            .include(northeast)
            .include(southwest)
            .include(latLng)
            .build()
    }

    private fun containsLatitude(latitude: Double): Boolean {
        return latitude <= northeast.latitude && latitude >= southwest.latitude
    }

    private fun containsLongitude(longitude: Double): Boolean {
        return longitude <= northeast.longitude && longitude >= southwest.longitude
    }

    /**
     * Inclusive on every edge: with southwest (0,0) and northeast (1,1), the point (1,0.5) is
     * contained.
     */
    operator fun contains(latLng: LatLng): Boolean {
        return containsLatitude(latLng.latitude) && containsLongitude(latLng.longitude)
    }

    /**
     * Each minimum starts above its maximum, so build() before any include returns inverted bounds
     * that isWellFormed rejects. Each include only widens the running extremes.
     */
    class Builder {
        private var minLat = 90.0
        private var maxLat = -90.0
        private var minLon = Double.MAX_VALUE
        private var maxLon = -Double.MAX_VALUE

        /**
         * Takes minima only from the given southwest corner and maxima only from its northeast
         * corner.
         */
        fun include(bounds: LatLngBounds): Builder {
            minLat = min(minLat, bounds.southwest.latitude)
            minLon = min(minLon, bounds.southwest.longitude)
            maxLat = max(maxLat, bounds.northeast.latitude)
            maxLon = max(maxLon, bounds.northeast.longitude)

            return this
        }

        fun include(gp: LatLng): Builder {
            minLat = min(minLat, gp.latitude)
            minLon = min(minLon, gp.longitude)
            maxLat = max(maxLat, gp.latitude)
            maxLon = max(maxLon, gp.longitude)
            return this
        }

        private val northeast: LatLng
            get() = LatLng(maxLat, maxLon)

        private val southwest: LatLng
            get() = LatLng(minLat, minLon)

        fun build(): LatLngBounds {
            return LatLngBounds(this.northeast, this.southwest)
        }
    }

    /**
     * Returns a closed ring of five points: (north, southwest longitude), (north, northeast
     * longitude), (south, northeast longitude), (south, southwest longitude), then the first point
     * again.
     */
    fun asPointList(): List<LatLng> {
        val eastX = southwest.longitude
        val northY = northeast.latitude
        val westX = northeast.longitude
        val southY = southwest.latitude

        val NW = LatLng(northY, eastX)
        val NE = LatLng(northY, westX)
        val SE = LatLng(southY, westX)
        val SW = LatLng(southY, eastX)

        return listOf(NW, NE, SE, SW, NW)
    }

    /**
     * Edges are inclusive, so boxes that only touch, such as (0,0)-(1,1) and (1,1)-(2,2), count as
     * overlapping.
     */
    fun overlaps(other: LatLngBounds): Boolean {
        return overlapsLatitude(other) && overlapsLongitude(other)
    }

    /**
     * Haversine distance of the diagonal in meters.
     *
     * @return Distance of the diagonal in meters.
     */
    val diagonalDistance: Double
        get() = northeast.distanceTo(southwest)

    private fun overlapsLatitude(other: LatLngBounds): Boolean {
        return other.southwest.latitude <= northeast.latitude && other.northeast.latitude >= southwest.latitude
    }

    private fun overlapsLongitude(other: LatLngBounds): Boolean {
        return other.southwest.longitude <= northeast.longitude && other.northeast.longitude >= southwest.longitude
    }

    fun isWellFormed(): Boolean {
        return northeast.latitude >= southwest.latitude && northeast.longitude >= southwest.longitude
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Northeast is written before southwest, and Creator.createFromParcel must read in this same
     * order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        northeast.writeToParcel(out, flags)
        southwest.writeToParcel(out, flags)
    }

    /**
     * A Parcelable Creator used to instantiate [LatLngBounds] instances.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LatLngBounds> = Creator()
        private const val SOUTHWEST = 2.356194490192345
        private const val NORTHEAST = 5.497787143782138
    }

    class Serializer : KSerializer<LatLngBounds> {
        private val listSerializer = ListSerializer(Double.serializer())

        /**
         * Expects the order serialize writes: southwest latitude and longitude, then northeast
         * latitude and longitude. Fewer than four values throws IndexOutOfBoundsException, and
         * extra values are ignored.
         */
        override fun deserialize(decoder: Decoder): LatLngBounds {
            val values = listSerializer.deserialize(decoder)
            val neLatLng = LatLng(values[2], values[3])
            val swLatLng = LatLng(values[0], values[1])
            return LatLngBounds(neLatLng, swLatLng)
        }

        /**
         * Reuses the list descriptor, so the encoded form is a bare array of doubles rather than
         * an object.
         */
        override val descriptor: SerialDescriptor = listSerializer.descriptor

        override fun serialize(encoder: Encoder, value: LatLngBounds) {
            val values = listOf(
                value.southwest.latitude,
                value.southwest.longitude,
                value.northeast.latitude,
                value.northeast.longitude
            )

            listSerializer.serialize(encoder, values)
        }
    }
}
