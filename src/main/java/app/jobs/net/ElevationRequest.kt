/*
 * Asks a separate GIS host for the elevation at one location, sending its coordinates as headers.
 * It keeps the location's own altitude and time beside the answer.
 */
package app.jobs.net

import android.location.Location
import okhttp3.HttpUrl

@Suppress("Unused")
class ElevationRequest(location: Location, val scale: Double) : JsonRequest<List<Double>>() {
    /**
     * Null when nothing was parsed; an empty list makes first() throw.
     */
    val elevation: Double?
    get() = result2?.first()

    val altitude = location.altitude
    val time = location.time

    init {
        addHeader("lats", location.latitude.toString())
        addHeader("lngs", location.longitude.toString())
    }

    /**
     * Builds the URL from its own host instead of the inherited builder.
     */
    override fun createRequestBuilder(): HttpUrl.Builder {
        return HttpUrl.Builder()
            .scheme("https")
            .host("gis.routes.example")
            .addPathSegment("get_eles")
    }

    override fun getPath(): String {
        return ""
    }
}
