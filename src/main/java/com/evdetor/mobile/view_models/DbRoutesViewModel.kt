/*
 * Lists the routes related to the current account, filtered by the spec stored under the dbroutes
 * key, and syncs them through RoutesSyncService. Besides the base URI, it also reloads on changes
 * to RROUTE_CONTENT_URI.
 */
package com.evdetor.mobile.view_models

import app.cursor.SafeCursor
import app.database.TrouteDao
import providers.Authorities
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.service.RoutesSyncService

class DbRoutesViewModel : SyncingTrouteListViewModel() {
    override val tableName: String
        get() = "dbroutes"
    override val serviceClass: Class<RoutesSyncService>
        get() = RoutesSyncService::class.java

    init {
        registerObserver(Authorities.RROUTE_CONTENT_URI)
    }

    override fun buildQuery() : SafeCursor? {
        return TrouteDao.queryRelatedRoutes(
            Account.get().id,
            filterSpec,
        )
    }
}
