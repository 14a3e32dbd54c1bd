/*
 * Fetches one goal as JSON; a non-null privacy code is sent as the privacy_code header, and a null
 * one adds no header.
 */
package goal.requests

import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.jobs.net.goals.GoalResponse
import com.evdetor.mobile.lib.model.goals.GoalRemoteId

class GoalRequest(
        private var id: GoalRemoteId,
        privacyCode: String?
): JsonRequest<GoalResponse>() {

    init {
        privacyCode?.let { addHeader("privacy_code", it) }
    }

    override fun getPath(): String {
        return String.format(null, "/goals/%1\$s.json", id)
    }

}
