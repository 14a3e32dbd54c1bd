/*
 * Removes a troute from a goal participant's entry by sending an exclude request through the
 * offline-retryable job runner. The handler exists only when the troute has a remote id and the
 * signed-in account matches the entry's user. A successful response with a troute list becomes a
 * TrouteListResult, and every other outcome is mapped by HandleResult.fromRequest.
 */
package app.troute.actions

import actionhost.ActionHost
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import goal.requests.ExcludeTripsRequest
import nl.snp.mobile.R

class ExcludeFromGoalTrouteAction(host: ActionHost, troute: Troute, private val info: GoalTrouteInfo) : TrouteAction(host, troute) {

    override val titleRes = R.string.remove_from_goal

    class GoalTrouteInfo(
        val participantId: GoalParticipantRemoteId,
        val userId: String?,
        val filterSpec: TrouteFilterSpec?
    )

    // Only offered to the participant who owns the goal entry
    private val actionBlock = troute.id?.let { id ->
        if (info.userId != null && Account.get().id == info.userId) {
            // A null userId never matches the account, so such entries get no handler. The id is
            // captured here, so perform always receives a non-null id.
            suspend { perform(id) }
        } else null
    }

    override val handler get() = actionBlock

    class TrouteListResult(action: Action, val troutes: List<Troute>, val resultsCount: Int) : HandleResult.ActiveJobs(action)

    private suspend fun perform(tripId: TrouteRemoteId): HandleResult {
        clearState()
        val request = ExcludeTripsRequest(info.participantId, tripId, info.filterSpec)
        OfflineRetryableJobAction.create(request, host)
        /**
         * The result is used only when the request reported no error. A response without a results
         * list also falls through to fromRequest.
         */
        val result = request.result?.takeIf { request.hasNoError() }
        if (result != null) {
            val troutes = result.results
            val resultsCount = result.resultsCount
            if (troutes != null) {
                return TrouteListResult(this, troutes, resultsCount)
            }
        }
        return HandleResult.fromRequest(this, request)
    }
}
