/*
 * Records an action a user took on a route and turns it into ContentValues for one database row.
 */
package com.evdetor.mobile.lib.model.troutes

import android.content.ContentValues

import java.util.Date

class RelatedRoute(val id: Int, val userId: Int, val routeId: Int, val action: String, val createdAt: Date) {
    fun getValues(): ContentValues {
        val values = ContentValues(5)

        values.put("id", id)
        values.put("user_id", userId)
        values.put("route_id", routeId)
        values.put("action", action)
        // Stored as epoch milliseconds taken from Date.time.
        values.put("created_at", createdAt.time)

        return values
    }
}
