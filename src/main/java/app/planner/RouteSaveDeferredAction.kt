/*
 * Adds a dialog saying the route is awaiting upload as a fragment tagged with actionName, without
 * waiting for a click, and then finishes the host activity.
 */
package app.planner

import actionhost.ActionHost
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.dialog_fragment.CTADialogFragment
import nl.snp.mobile.R

class RouteSaveDeferredAction(
    host: ActionHost,
) : Action(host) {
    private suspend fun perform(): HandleResult {
        val info = CTADialogFragment.Info(
            textRes = R.string.route_awaiting_upload
        )
        val frag = CTADialogFragment.create(info)
        addFragment(frag, actionName)
        finishActivity()
        return HandleResult.ActiveJobs(this)
    }

    override val handler: (suspend () -> HandleResult?) = ::perform

}
