/*
 * Configures the shared MetaBlockUserAction flow for harassment reports. It supplies the title,
 * success and confirmation texts, the icon, the report dialog's Harassment type and the Harassment
 * follow level.
 */
package app.user.action

import actionhost.ActionHost
import com.evdetor.mobile.dialog_fragment.ReportUserDialogFragment
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.users.RWUser
import nl.snp.mobile.R

class ReportHarassmentAction(host: ActionHost, user: RWUser): MetaBlockUserAction(host, user) {
    override val titleRes = R.string.reportHarassment
    override val successMessageRes = R.string.repotHarassmentComplete
    override val resultCode = R.drawable.ic_report_24dp

    /**
     * Unlike ReportSpamAction, this class also sets a confirmation text.
     */
    override val confirmationRes = R.string.reportHarassmentConfirmation
    override val reportType= ReportUserDialogFragment.Type.Harassment
    override val level = Follow.Level.Harassment
}
