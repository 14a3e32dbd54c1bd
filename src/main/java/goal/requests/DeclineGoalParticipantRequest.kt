/*
 * Builds the path that declines one goal participant, putting the id's string form into it without
 * locale formatting.
 */
package goal.requests

import app.jobs.net.ParamsRequest
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId

class DeclineGoalParticipantRequest(
        private val id: GoalParticipantRemoteId
): ParamsRequest() {
    override fun getPath(): String {
        return String.format(null, "/goal_participants/%1\$s/decline.json", id)
    }
}
