package app.jobs.net

import android.location.Location
import ig.w_2

@Suppress("Unused")
class ElevationRequest(location: Location, val scale: Double) : JsonRequest<List<Double>>() {
    /**
     * Only the first value is read. An empty list throws NoSuchElementException, and a null result
     * gives null.
     */
    val elevation: Double?
    get() = result2?.first()

    /**
     * Copied from the location at construction. Later changes to it are not seen.
     */
    val altitude = location.altitude
    val time = location.time

    init {
        addHeader("lats", location.latitude.toString())
        addHeader("lngs", location.longitude.toString())
    }

    override fun createRequestBuilder(): w_2.a_2 {
        return w_2.a_2()
            .y("https")
            .o("gis.routes.example")
            .a("get_eles")
    }

    override fun getPath(): String {
        return ""
    }
}
