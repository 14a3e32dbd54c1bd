/*
 * Deletes one goal participant: the path embeds the participant id, and the endpoint selects the
 * DELETE method instead of the parent's default.
 */
package goal.requests

import app.jobs.net.ParsedRequest
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId

class DeleteGoalParticipantRequest(
        private val id: GoalParticipantRemoteId
): ParsedRequest() {
    override fun getPath(): String {
        return String.format(null, "/goal_participants/%1\$s.json", id)
    }

    override fun getEndpoint(): RequestMethod.DeleteMethod {
        return RequestMethod.DeleteMethod
    }
}
