/*
 * Chooses one timestamp to show for a troute and labels it as created, updated or departed. Trips
 * use only their departure time, and other types derive the label from their created and updated
 * times.
 */
package com.evdetor.mobile.lib.model.troutes

import java.util.Date

sealed class TrouteTimeInfo(val date: Date) {
    class Created(date: Date): TrouteTimeInfo(date)
    class Updated(date: Date): TrouteTimeInfo(date)
    class Departed(date: Date): TrouteTimeInfo(date)

    companion object {
        private const val createdGracePeriodMillis = (60 * 60 * 24 * 1000).toLong() // 1 day in milliseconds

        /**
         * Returns null for a trip without a departure time, or for other types with neither time.
         */
        fun make(type: Troute.Type, createdAt: Date?, updatedAt: Date?, departedAt: Date?): TrouteTimeInfo? {
            return when (type) {
                Troute.Type.Trip -> {
                    departedAt?.let { Departed(it) }
                }
                else -> {
                    // Each missing time falls back to the other, so with only one present both are
                    // equal and the result is Created.
                    val created = createdAt ?: updatedAt
                    val updated = updatedAt ?: createdAt

                    if (created != null && updated != null) {
                        val latest = maxOf(created, updated)

                        val createGraceBoundary = created.time + createdGracePeriodMillis
                        // Example: an update 23 hours after creation is before the one-day
                        // boundary and gives Created with the update time; one 25 hours after
                        // gives Updated.
                        val isRecentlyCreated = updated.time < createGraceBoundary

                        if (isRecentlyCreated) {
                            Created(latest)
                        } else {
                            Updated(latest)
                        }
                    } else null
                }
            }
        }
    }
}
