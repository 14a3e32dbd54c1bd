/*
 * Lists one goal participant's trips: the search text and filter spec go to the shared trip query,
 * and the result type is fixed to Trip.
 */
package goal.requests

import app.routes.remote.TrouteQuery
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId
import com.evdetor.mobile.lib.model.troutes.Troute

class GoalParticipantTripsRequest(
        query: String?,
        filterSpec: TrouteFilterSpec?,
        private val id: GoalParticipantRemoteId
): TrouteQuery(query, filterSpec) {
    override fun getPath(): String {
        return String.format(null, "/goal_participants/%1\$s/trips.json", id)
    }

    override fun getType(): Troute.Type {
        return Troute.Type.Trip
    }

}
