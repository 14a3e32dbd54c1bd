/*
 * Fetches the participants of one goal as JSON parsed into GoalParticipantsResponse, with the goal
 * id placed in the path.
 */
package goal.requests

import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.model.goals.GoalParticipantsResponse
import com.evdetor.mobile.lib.model.goals.GoalRemoteId

class GoalParticipantsRequest(
        private val id: GoalRemoteId
): JsonRequest<GoalParticipantsResponse>() {
    override fun getPath(): String {
        return String.format(null, "/goals/%1\$s/participants.json", id)
    }
}
