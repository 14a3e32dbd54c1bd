/*
 * Joins a goal by id, always handing the privacy code, which may be null, to addParam as
 * privacy_code.
 */
package goal.requests

import app.jobs.net.ParamsRequest
import com.evdetor.mobile.lib.model.goals.GoalRemoteId

class JoinGoalRequest(
        private val goalId: GoalRemoteId,
        privacyCode: String? = null
): ParamsRequest() {
    init {
        addParam("privacy_code", privacyCode)
    }

    override fun getPath(): String {
        return String.format(null, "/goals/%1\$s/join.json", goalId)
    }
}
