/*
 * Read-only holder pairing a local route id with optional server-side sync details.
 */
package app.database

import com.evdetor.mobile.core.model.TrouteStatus
import java.util.Date

class RouteRecord(
        val routeId: Long,
        val serverId: Int?,
        val syncedAt: Date?,
        val remoteId: Long?,
        val status: TrouteStatus?
)
