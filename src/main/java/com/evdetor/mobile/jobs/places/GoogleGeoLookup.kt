/*
 * Builds a Places details request for one place id, asking only for the geometry field, and turns
 * the reply into a LatLng. Key, session token, place id and fields go in through addHeader;
 * createRequestBuilder fixes the URL and getPath adds no path. The no-arg LookupResponse defaults
 * to status "failure" with no result.
 */
package com.evdetor.mobile.jobs.places

import androidx.annotation.Keep
import app.jobs.net.JsonRequest
import com.evdetor.mobile.core.model.LatLng
import okhttp3.HttpUrl

class GoogleGeoLookup(apiKey: String, sessionToken: String, placeId: String) : JsonRequest<GoogleGeoLookup.LookupResponse>() {
    @Keep
    class LookupResponse(
        val status: String,
        val result: LookupResult?
    ) {
        @Suppress("unused")
        constructor() : this("failure", null)
    }

    @Keep
    class LookupResult(
        val geometry: LookupGeometry,
    )

    @Keep
    class LookupGeometry(
        val location: LookupLocation
    )

    @Keep
    class LookupLocation(
        val lat: Double,
        val lng: Double
    )

    init {
        addHeader("key", apiKey)
        addHeader("sessiontoken", sessionToken)
        addHeader("place_id", placeId)
        addHeader("fields","geometry")
    }

    override fun createRequestBuilder(): HttpUrl.Builder {
        return HttpUrl.Builder()
                .scheme("https")
                .host("maps.googleapis.com")
                .encodedPath("/maps/api/place/details/json")
    }

    override fun getPath(): String? {
        return null
    }

    fun fetchLocation(): LatLng? {
        // The return inside also exits fetchLocation, so the null below is reached only when the
        // result or any level down to its location is missing.
        result2?.result?.geometry?.location?.also {
            return LatLng(it.lat, it.lng)
        }
        return null
    }
}
