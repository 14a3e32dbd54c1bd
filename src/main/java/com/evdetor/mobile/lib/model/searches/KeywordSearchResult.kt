/*
 * Models one keyword search hit read from JSON. Raw wire fields stay private, and typed views are
 * built from them on every read: bounds and center come from SearchResultLatLng, and id is made
 * only for route results. Equality looks only at the wire fields that identify a hit.
 */
package com.evdetor.mobile.lib.model.searches

import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.TrouteIdentifier
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class KeywordSearchResult(
    @SerializedName("type") var type: KeywordSearchResultType,
    @SerializedName("bounding_box") private var rawBounds: List<SearchResultLatLng>? = null,
    @SerializedName("title") var title: String? = null,
    @SerializedName("subtitle") var subtitle: String? = null,
    @SerializedName("id") private var rawId: String? = null,
    @SerializedName("center") private val rawCenter: SearchResultLatLng? = null,
    var query: String? = null,
    @Transient var fromHistory: Boolean = false,
    @Transient val special: SpecialResult? = null
) {
    /**
     * Yields a Default-type result with every other field left at its default.
     */
    constructor() : this(KeywordSearchResultType.Default)

    /**
     * Marks rows made on the client rather than by the search; SavedHeader is the only entry built
     * with selectable false.
     */
    enum class SpecialResult(val selectable: Boolean = true) {
        Nearby,
        Home,
        SavedHeader(selectable = false)
    }

    /**
     * Null unless the JSON box holds exactly two points, each with both coordinates set.
     */
    val bounds: LatLngBounds?
        get() = rawBounds?.let { SearchResultLatLng.asLatLngBounds(it) }

    val center: LatLng?
        get() = rawCenter?.asLatLng()

    /**
     * Non-null only when type is Route, rawId is present and TrouteRemoteId.make accepts it;
     * return@let makes a rejected id yield null from the lambda instead of leaving the getter.
     */
    val id: TrouteIdentifier?
        get() = rawId?.takeIf { type == KeywordSearchResultType.Route }?.let { unwrapped ->
            TrouteIdentifier(TrouteRemoteId.make(unwrapped) ?: return@let null, Troute.Type.Route)
        }

    /**
     * Compares type, rawBounds, title, subtitle and rawId only, so center, query, fromHistory and
     * special never affect equality; a history entry equals an otherwise identical fresh result.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeywordSearchResult) return false

        if (type != other.type) return false
        if (rawBounds != other.rawBounds) return false
        if (title != other.title) return false
        if (subtitle != other.subtitle) return false
        if (rawId != other.rawId) return false

        return true
    }

    /**
     * Hashes exactly the five fields equals compares, so equal results get equal hashes.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (rawBounds?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (rawId?.hashCode() ?: 0)
        return result
    }
}
