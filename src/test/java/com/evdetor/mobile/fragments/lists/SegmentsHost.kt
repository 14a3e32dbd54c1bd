package com.evdetor.mobile.fragments.lists

import appserver.AppServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Seeds the server stand-in with a segment and trips that ride it (track points x=lng, y=lat, t=seconds). */
object SegmentsHost {
    private fun points(vararg p: DoubleArray) = JsonArray().apply {
        p.forEach { add(JsonObject().apply { addProperty("y", it[0]); addProperty("x", it[1]); if (it.size > 2) addProperty("t", it[2]) }) }
    }

    fun segment(server: AppServer, name: String, slug: String): JsonObject = server.store().add("segments", JsonObject().apply {
        addProperty("title", name); addProperty("slug", slug); addProperty("distance", 1112.0)
        add("track_points", points(doubleArrayOf(45.50, -122.60), doubleArrayOf(45.51, -122.60)))
    }, 0)

    /** A public trip by [userId] that rides the segment in [seconds]. */
    fun rideIt(server: AppServer, userId: Long, name: String, seconds: Double): JsonObject = server.store().add("trips", JsonObject().apply {
        addProperty("name", name); addProperty("visibility", 0)
        add("track_points", points(doubleArrayOf(45.4999, -122.60, 1000.0), doubleArrayOf(45.505, -122.60, 1000 + seconds / 2), doubleArrayOf(45.51, -122.60, 1000 + seconds)))
    }, userId)
}
