/*
 * Builds the path that accepts one goal participant, putting the id's string form into it without
 * locale formatting.
 */
package goal.requests

import app.jobs.net.ParamsRequest
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId

class AcceptGoalParticipantRequest(
        private val id: GoalParticipantRemoteId
): ParamsRequest() {
    override fun getPath(): String {
        return String.format(null, "/goal_participants/%1\$s/accept.json", id)
    }
}
