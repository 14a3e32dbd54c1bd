/*
 * Builds a request to the Places autocomplete JSON endpoint and reads back its predictions. The
 * constructor passes the key, search text, session token, device language and, if given, the
 * location through addHeader. createRequestBuilder supplies scheme, host and path, and getPath
 * adds none. fetchPredictions reads from result2 and is null when there is no result or no
 * prediction list.
 */
package com.evdetor.mobile.jobs.places

import androidx.annotation.Keep
import app.jobs.net.JsonRequest
import com.evdetor.mobile.core.model.LatLng
import okhttp3.HttpUrl
import java.util.Locale

class GoogleGeoAutocomplete(searchString: String, apiKey: String, sessionToken: String, location: LatLng?) : JsonRequest<GoogleGeoAutocomplete.AutocompleteResponse>() {
    @Keep
    class AutocompleteResponse(
        val status: String,
        val predictions: List<AutocompletePrediction>?
    ){
        constructor() : this("", listOf())
    }

    @Keep
    class AutocompletePrediction(
        val description: String,
        val place_id: String,
        val distance_meters: Int
    )

    init {
        addHeader("key", apiKey)
        addHeader("input", searchString)
        addHeader("sessiontoken", sessionToken)
        addHeader("language", Locale.getDefault().language)
        if (location != null) {
            // Formatted as "lat,lng", e.g. 47.6 and -122.3 become "47.6,-122.3".
            addHeader("location", location.latitude.toString() + "," + location.longitude.toString())
        }
    }

    override fun createRequestBuilder(): HttpUrl.Builder {
        return HttpUrl.Builder()
                .scheme("https")
                .host("maps.googleapis.com")
                .encodedPath("/maps/api/place/autocomplete/json")
    }

    override fun getPath(): String? {
        return null
    }

    fun fetchPredictions(): List<AutocompletePrediction>? {
        return result2?.predictions
    }
}
