/*
 * Lists the current account's trips, filtered by the spec stored under the dbtrips key, and syncs
 * them through TripsSyncService. It reloads only on the base URI.
 */
package com.evdetor.mobile.view_models

import app.cursor.SafeCursor
import app.database.TrouteDao
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.service.TripsSyncService

class DbTripsViewModel: SyncingTrouteListViewModel() {
    override val tableName: String
        get() = "dbtrips"
    override val serviceClass: Class<TripsSyncService>
        get() = TripsSyncService::class.java

    override fun buildQuery() : SafeCursor? {
        return TrouteDao.queryTrips(
            Account.get().id,
            filterSpec,
        )
    }
}
