/*
 * Holds a point of interest with coordinates, a numeric type code, optional name, description,
 * link, photo ids and a parent reference, and can be stored with kotlinx serialization, Gson or an
 * Android Parcel. Gson reads either the long or the short JSON key for the type, name, description
 * and photo ids. Two POIs are treated as the same point when type and coordinates match, whatever
 * their text says.
 */
package com.evdetor.mobile.lib.model.tracks

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.core.model.LatLng
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@Parcelize
data class POI(
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    // 17 maps to the generic marker
    @SerializedName(value="poi_type",alternate= arrayOf("t"))
    var t: Int = 17,
    @SerializedName(value="name",alternate= arrayOf("n"))
    var n: String? = null,
    @SerializedName(value="description",alternate= arrayOf("d"))
    var d: String? = null,
    var url: String? = null,
    @SerializedName(value="photo_ids",alternate=arrayOf("pids"))
    var pids: List<String>? = null,
    var parent_id: Int? = null,
    var parent_type: String? = null,
): Parcelable {

    /**
     * Both transient markers keep this flag out of kotlinx and Java serialization, and Gson skips
     * transient fields by default. Parcelize writes only primary-constructor properties, so the
     * flag is also lost across a Parcel.
     */
    @Transient
    @kotlin.jvm.Transient
    var editable: Boolean = false

    /**
     * Name, description, photos and parent are ignored, so a renamed POI at the same spot and type
     * stays equal.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is POI &&
               t == other.t &&
               lat == other.lat && lng == other.lng
    }
    /**
     * Hashes exactly the fields equals compares, so equal POIs land in the same hash bucket.
     */
    override fun hashCode(): Int {
        var result = lat.hashCode()
        result = 31 * result + lng.hashCode()
        result = 31 * result + t
        return result
    }

    /**
     * Unlike copy(), this also carries over editable. The pids list is shared by reference, not
     * duplicated.
     */
    constructor(o: POI): this() {
        lat = o.lat
        lng = o.lng
        t = o.t
        n = o.n
        d = o.d
        url = o.url
        pids = o.pids
        editable = o.editable
        parent_id = o.parent_id
        parent_type = o.parent_type
    }

    val position: LatLng get() = LatLng(lat, lng)
    val title: String? get() = n
}
