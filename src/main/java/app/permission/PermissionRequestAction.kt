/*
 * Base for actions that must hold a set of runtime permissions before they run. perform calls
 * getPermissions, which returns true at once if everything is already granted. Otherwise it may
 * show an explanation dialog and stop on a negative click, then waits for the host to resume and
 * asks the host's request handler. It succeeds only if every permission comes back granted. That
 * outcome picks ActiveJobs or StartJobs, and handler exposes perform to the Action machinery.
 */
package app.permission

import actionhost.ActionHost
import androidx.core.app.ActivityCompat
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import logging.Logger2
import kotlin.reflect.KFunction
import kotlin.reflect.KSuspendFunction0
import nl.snp.mobile.R

abstract class PermissionRequestAction(
    host: ActionHost
): Action(host), PermissionRequirement {
    protected open val dialogFragment: NotifyingDialogFragment? get() = null
    protected abstract val messageRes: Int
    protected open val isDialogSkipped: Boolean get() = false
    protected open val isNoThanksAllowed: Boolean get() = false

    // Explain unless the rationale is already covered by a dialog or an optional request
    private suspend fun shouldExplain() = withHostActivity { activity ->
        (isNoThanksAllowed || isDialogSkipped) || permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    }

    protected suspend fun getPermissions(): Boolean {
        Logger2.log("getPermissions: ${this.javaClass.simpleName}")

        if (isAllGranted) {
            return true
        }

        if (shouldExplain()) {
            // The default dialog takes its body from messageRes and passes -1 instead of the
            // no-thanks label when declining isn't offered.
            val fragment = dialogFragment ?: SimpleAlertDialogFragment.FACTORY.newFromResources(
                R.string.permission_needed,
                messageRes,
                android.R.string.ok,
                if (isNoThanksAllowed) R.string.no_thanks else -1,
            )
            Logger2.log("getPermissions: showing dialog")
            val result = showDialog(fragment, actionName)
            // Only an explicit negative click aborts; any other way of closing the dialog
            // continues to the system request.
            if (result.dismissClick == NotifyingDialogFragment.DismissClick.Negative) {
                Logger2.log("getPermissions: user cancelled")
                return false
            }
        }

        waitForResume()

        val permissionResults = host.getPermissionRequestHandler().getPermissions(permissions)

        Logger2.log("getPermission: awaiting result")
        val results = permissionResults
        Logger2.log("getPermission: resumed with result $results")

        // An empty result map yields true, because all over no values holds.
        return results.values.all { it }
    }

    open suspend fun perform(): Action.HandleResult =
        if (getPermissions()) Action.HandleResult.ActiveJobs(this) else Action.HandleResult.StartJobs(this)

    override val handler: KSuspendFunction0<Action.HandleResult> = ::perform
}
