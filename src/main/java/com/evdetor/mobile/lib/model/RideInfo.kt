/*
 * Builds the state of the current trip from the trip store. load reuses the latest local trip id
 * or creates a new one, then reads that trip's record and wraps its metadata, remote id,
 * navigation id and wheel circumference. The remote id, navigation id, circumference and check
 * flags stay mutable so callers can update them after loading.
 */
package com.evdetor.mobile.lib.model

import app.database.TrouteDao
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteMetadata
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import logging.Logger2

class RideInfo private constructor(
    @JvmField val tripId: TrouteLocalId,
    @JvmField val tripMetadata: TrouteMetadata,
    @JvmField var remoteTripId: TrouteRemoteId?,
    @JvmField var navigationLId: TrouteLocalId?,
    @JvmField var wheelCircumference: Double,
    private val isNew: Boolean,
) {
    @JvmField
    var didDurationCheck: Boolean = false
    @JvmField
    var didDistanceCheck: Boolean = false
    @JvmField
    var remoteTripPrivacyCode: String? = null

    /**
     * True only when load had to create the trip because no latest id existed.
     */
    fun isNew(): Boolean = isNew

    companion object {
        fun load(): RideInfo? {
            var ll = TrouteDao.latestTripId
            // Create a new id if we had none
            val did_create = when {
                ll == null -> {
                    ll = TrouteDao.createLocalTrip()
                    if (ll == null) Logger2.i("load: Could not create new trip")
                    true
                }
                else -> false
            }

            // This is reached with null only when creation also failed, so no RideInfo is built
            // without an id.
            if (ll == null) {
                return null
            }

            // An id with no matching record also yields null, so callers must handle a missing
            // ride.
            val trip = TrouteDao.findById(ll) ?: return null

            return RideInfo(
                ll,
                TrouteMetadata(ll, trip.rawMetadata),
                trip.id,
                trip.navLocalIdCache,
                trip.wheelCircumference,
                did_create,
            )
        }
    }
}
