/*
 * Requests a route through the given points from the route endpoint and converts the parsed
 * segments into edit segments. The constructor adds every routing option as a header, so the
 * request is fully configured once it is built. The routing type and route options are kept so
 * each returned segment can be converted with them. parseReader then either fills segments or sets
 * error, never both.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import app.jobs.net.ParsedRequest
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.NavigationRequestHelper
import com.evdetor.mobile.lib.model.planner.RoutingType
import java.io.InputStreamReader
import java.util.Locale

class NavigationRouteRequest(
    private val points: List<LatLng>,
    private val routingType: RoutingType,
    private val routeOptions: Int,
    private val anchorStart: Boolean = true,
    private val anchorEnd: Boolean = true,
    private val headings: List<Double>? = null,
    val startIndex: Int = -1,
) : ParsedRequest() {
    /**
     * Stays null unless a parsed response carried a segment list.
     */
    var segments: List<EditSegment>? = null
        private set

    init {
        routingType.vehicle?.also {
            addHeader("vehicle", it.name.lowercase(Locale.US))
        }

        addHeader("locale", Locale.getDefault().language)

        // Anchor headers are sent only when true, so false is expressed by leaving the header out.
        if (anchorStart)
            addHeader("anchor_start", anchorStart.toString())

        if (anchorEnd)
            addHeader("anchor_end", anchorEnd.toString())

        // Each point is encoded as lat,lng and the points are joined by semicolons, e.g. two
        // points become "1.0,2.0;3.0,4.0".
        addHeader("points", points.joinToString(";") { "${it.latitude},${it.longitude}" })

        headings?.also {
            addHeader("headings", it.joinToString(";") { "$it" })
        }

        val (fieldName, fieldValue) = NavigationRequestHelper.fieldsParam
        addHeader(fieldName, fieldValue)
    }

    override fun parseReader(reader: InputStreamReader) {
        val responseJson = reader.readText()
        val response = NavigationRequestHelper.parseResponse(responseJson)

        val responseError = response?.error
        // The checks run in order: a parse failure wins over a server error, and a server error
        // wins over a missing segment list.
        when {
            response == null -> error = "Failed to parse response"
            responseError != null -> error = responseError
            else -> response.segments?.let { list ->
                segments = list.map { it.toEditSegment(routingType, routeOptions) }
            } ?: run {
                error = "No segments in response"
            }
        }
    }

    override fun getPath(): String {
        return "/mrp_route"
    }
}
