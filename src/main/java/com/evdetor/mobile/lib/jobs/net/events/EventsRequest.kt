package com.evdetor.mobile.lib.jobs.net.events

import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.model.events.Event

/**
 * The events of a user or an organization, in named groups (such as upcoming and past).
 */
class EventsRequest(private val ownerId: String, private val type: Type) : JsonRequest<EventsRequest.Response>() {
    enum class Type(val collection: String) {
        User("users"),
        Organization("organizations")
    }

    class Group(val name: String?, val items: List<Event> = listOf())

    class Response(val groups: List<Group>?)

    override fun getPath(): String = "/${type.collection}/$ownerId/events.json"

    override fun isCacheEnabled(): Boolean = true
}
