package com.evdetor.mobile.lib.jobs.net.events

import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.events.EventRemoteId
import okhttp3.FormBody

/**
 * Joins (join = true) or leaves an event. The answer tells whether the user now takes part.
 */
class EventJoinRequest(private val eventId: EventRemoteId, private val join: Boolean) :
    JsonRequest<EventJoinRequest.Response>() {
    class Response(val isParticipant: Boolean?)

    override fun getPath(): String = "/events/${eventId.value}/${if (join) "join" else "leave"}.json"

    override fun getEndpoint(): RequestMethod = RequestMethod.PostMethod(FormBody.Builder().build())
}
