/*
 * Moves a user's follow to a blocking level. On first read of handler it chooses between creating
 * a follow and raising an existing one. Running the handler asks for confirmation, optionally
 * collects a report, then queues the follow request and returns one result covering both.
 */
package app.user.action

import actionhost.ActionHost
import app.follow.CreateFollow
import app.follow.UpdateFollowLevel
import app.jobs.net.ReportUserJob
import app.jobs.net.V3Request
import app.resources2.AppUtils
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.ReportUserDialogFragment
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.api.FollowResponse
import com.evdetor.mobile.lib.model.users.RWUser
import java.util.concurrent.CancellationException
import nl.snp.mobile.R

abstract class MetaBlockUserAction(
    host: ActionHost,
    user: RWUser,
) : UserAction(host, user) {

    abstract val level: Follow.Level

    /**
     * Subclasses that set a type get a report dialog after confirmation; null skips it.
     */
    open val reportType: ReportUserDialogFragment.Type? = null
    open val confirmationRes: Int = R.string.blockUserConfirmation

    private val actionLazy = lazy {
        val existing = this.follow
        // only create a new follow or move to a level that is at least as severe
        val req: V3Request<FollowResponse>? = if (existing == null) {
            CreateFollow(user.id, this.level)
        } else if (existing.level != this.level && existing.level.blockSeverity <= this.level.blockSeverity) {
            UpdateFollowLevel(existing.id, this.level)
        } else null

        if (req == null || this.isSelf) return@lazy null

        return@lazy suspend {
            this.perform(req)
        }
    }

    override val handler: (suspend () -> HandleResult)? by actionLazy

    private suspend fun perform(req: V3Request<FollowResponse>): HandleResult {
        showConfirmDialog(getTitle(), AppUtils.getString(confirmationRes))
        val job = reportType?.let { this.showReportDialog(it) }

        // Queued only after both dialogs finish; a report dialog closed without Positive throws
        // earlier, so nothing is sent.
        OfflineRetryableJobAction.create(req, host)
        return HandleResult.fromRequests(this, listOfNotNull(req, job))
    }

    private suspend fun showReportDialog(type: ReportUserDialogFragment.Type): ReportUserJob? {
        val frag = ReportUserDialogFragment.newInstance(
            type = type,
            reportedUser = this.user,
            listener = this.getDialogTag(),
        )
        val result = this.showDialog(frag, "$actionName.report.${type.name}")
        if (result.dismissClick != NotifyingDialogFragment.DismissClick.Positive) throw CancellationException()
        // getSentReport may return null; listOfNotNull then drops it, and only the follow request
        // is reported.
        return (result as ReportUserDialogFragment).getSentReport()
    }
}
