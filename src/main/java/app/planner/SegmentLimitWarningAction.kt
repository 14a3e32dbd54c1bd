/*
 * Warns the user when a route has more than 1000 segments, in an OK-only alert whose text is the
 * limit title and body joined by a blank line.
 */
package app.planner

import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import logging.Logger2
import nl.snp.mobile.R

// don't perform if segmentCount <= 1000
class SegmentLimitWarningAction(
    host: ActionHost,
    private val segmentCount: Int,
    val allowCancel: Boolean = false,
): Action(host) {
    companion object {}

    /**
     * When handler is null, this action has no work to run; for example, 1000 segments gives null
     * and 1001 gives perform.
     */
    override val handler: (suspend () -> HandleResult?)? = if (segmentCount > 1000) ::perform else null

    private suspend fun perform(): HandleResult {
        // The warning logs the actual count next to the 1000 maximum.
        Logger2.warn("perform: too many segments: ${segmentCount}, max 1000")
        val str = AppUtils.getString(R.string.mrpLimitTitle) +"\n\n"+
                AppUtils.getString(R.string.mrpLimitBody)
        val dialog = SimpleAlertDialogFragment.newInstance(
            SimpleAlertDialogFragment.DialogInfo(
                message = str,
                positiveButton = AppUtils.getString(android.R.string.ok)
            )
        )
        // Cancelling follows allowCancel; when it is off, the user must press OK to close the dialog.
        dialog.isCancelable = allowCancel
        showDialog(dialog)
        // The result of showDialog is not read here, so the button the user pressed does not
        // change what is returned.
        return HandleResult.ActiveJobs(this)
    }
}
