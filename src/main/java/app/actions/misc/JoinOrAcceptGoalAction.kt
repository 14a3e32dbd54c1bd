/*
 * Turns a goal join or participant accept into a user action: after a confirm dialog and a state
 * clear, the request runs as an offline-retryable job on the IO dispatcher, and the result is
 * built from that request.
 */
package app.actions.misc

import actionhost.ActionHost
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId
import com.evdetor.mobile.lib.model.goals.GoalRemoteId
import goal.requests.AcceptGoalParticipantRequest
import goal.requests.JoinGoalRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.snp.mobile.R

class JoinOrAcceptGoalAction private constructor(
    host: ActionHost,
    private val request: CachedNetRequest
) : Action(host) {
    /**
     * A participant id makes an accept request and a goal id makes a join request; both reuse the
     * same join dialog texts.
     */
    constructor(host: ActionHost, id: GoalParticipantRemoteId): this(host, AcceptGoalParticipantRequest(id))
    constructor(host: ActionHost, id: GoalRemoteId): this(host, JoinGoalRequest(id))

    override val handler = ::perform

    private suspend fun perform(): HandleResult {
        showConfirmDialog(
            titleRes = R.string.join_goal,
            messageRes = R.string.join_goal_long,
            positiveRes = R.string.join,
            negativeRes = android.R.string.cancel
        )

        clearState()

        return withContext(Dispatchers.IO) {
            OfflineRetryableJobAction.create(request, host)
            HandleResult.fromRequest(this@JoinOrAcceptGoalAction, request)
        }
    }
}
