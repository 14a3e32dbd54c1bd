/*
 * Configures the shared MetaBlockUserAction flow for spam reports with its texts, icon, the report
 * dialog's Spam type and the Spam follow level. No confirmation text is overridden here.
 */
package app.user.action

import actionhost.ActionHost
import com.evdetor.mobile.dialog_fragment.ReportUserDialogFragment
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.users.RWUser
import nl.snp.mobile.R

class ReportSpamAction(host: ActionHost, user: RWUser): MetaBlockUserAction(host, user) {
    override val titleRes = R.string.reportSpam
    override val successMessageRes = R.string.reportSpamSuccess
    override val resultCode = R.drawable.ic_report_24dp

    override val reportType= ReportUserDialogFragment.Type.Spam
    override val level = Follow.Level.Spam
}
