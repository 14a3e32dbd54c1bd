/*
 * Syncs related routes from /routes/sync_related.json as the Route type. Each parsed response is
 * kept so that hasMore and getBatchSize can report paging state, which means no more and size 0
 * before any response.
 */
package app.sync

import com.evdetor.mobile.lib.jobs.net.sync.TrouteSyncRequest
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.troutes.RoutesSyncResponse
import com.evdetor.mobile.lib.model.troutes.Troute
import app.database.TrouteDao
import java.io.InputStreamReader

class RoutesSyncRequest(since: String, lastRemoteId: String?, userId: String) :
    TrouteSyncRequest(since, lastRemoteId, userId) {
    override fun getPath() = "/routes/sync_related.json"
    override val trouteType = Troute.Type.Route
    private var lastResponse: RoutesSyncResponse? = null

    override fun parseReader(isr: InputStreamReader) {
        // A null parse returns early and leaves lastResponse from any earlier batch unchanged.
        val response = RWGson.gson.fromJson(isr, RoutesSyncResponse::class.java) ?: return
        lastResponse = response

        for (troute in response.routes) applyRemoteTroute(troute)

        for (troute in response.created_updated) {
            TrouteDao.upsertRelatedRoute(troute)
            // Each upsert overwrites lastRemoteId, so after the loop it holds the id of the last
            // created or updated route.
            lastRemoteId = troute.id.toString()
        }

        for (itemId in response.deleted.map { id -> id.toString() }) {
            TrouteDao.deleteRelatedRouteById(itemId)
        }

        // Runs after the deletions, using the route ids the DAO currently knows.
        deleteRemoteTroutes(TrouteDao.knownRouteIds)
    }

    override fun hasMore(): Boolean = lastResponse?.more ?: false
    override fun getBatchSize(): Int = lastResponse?.size ?: 0
}
