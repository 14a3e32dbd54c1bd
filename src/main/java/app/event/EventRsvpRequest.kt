/*
 * Requests a single event's JSON by its remote id, with caching enabled, sending the RSVP code as
 * a header only when one is given, and post-processes each parsed route once the result is read.
 */
package app.event

import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.jobs.net.events.EventResponse
import com.evdetor.mobile.lib.model.events.EventRemoteId
import com.evdetor.mobile.lib.model.troutes.Troute

open class EventRsvpRequest(
    private val eventId: EventRemoteId,
    rsvpCode: String?
) : JsonRequest<EventResponse>() {
    init {
        if (rsvpCode != null) {
            addHeader("rsvp_code", rsvpCode)
        }
    }

    override fun getPath(): String = "/events/${eventId.value}.json"

    override fun isCacheEnabled(): Boolean = true

    /**
     * Does nothing when the result, its event or its route list is null; otherwise each route is
     * finalized as a Route-type read.
     */
    override fun onResultParsed() {
        result?.event?.routes?.forEach { route ->
            route.finalizeRemoteRead(Troute.Type.Route, false)
        }
    }
}
