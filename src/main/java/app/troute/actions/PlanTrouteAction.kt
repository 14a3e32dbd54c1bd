/*
 * Offers a planning entry that opens a troute for editing. The handler getter decides availability
 * on every read; when it returns performPlan, that method launches an edit intent on the troute's
 * internal URI and reports the action as holding active jobs.
 */
package app.troute.actions

import android.content.Intent
import kotlin.reflect.KSuspendFunction0
import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import kotlin.reflect.KFunction
import nl.snp.mobile.R

class PlanTrouteAction(host: ActionHost, troute: Troute): TrouteAction(host, troute) {
    override val titleRes: Int
        get() = R.string.action_plan

    override val resultCode: Int
        get() = R.drawable.ic_route_planner_24dp

    override val cachedTitleRes: Int?
        get() = R.drawable.ic_route_planner_28dp

    /**
     * Re-evaluated each time it is read, so the action turns off as soon as Experience.active()
     * becomes true and turns back on once it is false again.
     */
    override val handler: KSuspendFunction0<Action.HandleResult>? get() =
        when (Experience.active()) {
            true -> null
            false -> ::performPlan
        }

    private suspend fun performPlan(): Action.HandleResult {
        val intent = AppUtils.buildIntent(troute.internalUri, Intent.ACTION_EDIT)
        startActivity(intent)
        start()

        return Action.HandleResult.ActiveJobs(this)
    }
}
