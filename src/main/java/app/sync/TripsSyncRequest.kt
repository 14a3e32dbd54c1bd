/*
 * Syncs trips from /trips/sync.json, using the base troute sync logic with the Trip type.
 */
package app.sync

import com.evdetor.mobile.lib.jobs.net.sync.TrouteSyncRequest
import com.evdetor.mobile.lib.model.troutes.Troute

class TripsSyncRequest(since: String, lastRemoteId: String?, userId: String) :
    TrouteSyncRequest(since, lastRemoteId, userId) {
    override fun getPath() = "/trips/sync.json"
    override val trouteType = Troute.Type.Trip
}
