/*
 * Opens a dialog fragment listing the given actions and reports this action as having active jobs.
 */
package app.actions.misc

import actionhost.ActionHost
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.dialog_fragment.UserActionsDialogFragment

class ShowActionsDialogAction(host: ActionHost, private val actions: List<Action>) : Action(host)  {
    override val handler = ::perform

    private suspend fun perform(): HandleResult {
        val dialog = UserActionsDialogFragment()
        dialog.setActions(actions)

        addFragment(dialog, "UserActionsDialogFragment")

        // The result is returned right after the fragment is added under its fixed tag.
        return HandleResult.ActiveJobs(this)
    }
}
