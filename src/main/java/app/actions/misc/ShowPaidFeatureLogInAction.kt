/*
 * Asks the user to log in to use a paid feature. On the positive button it opens the logged-out
 * activity and waits for its result. Any other dismissal ends with an error result. Once the
 * activity returns, the outcome depends only on whether Account now has an account.
 */
package app.actions.misc

import actionhost.ActionHost
import kotlin.reflect.KSuspendFunction0
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.activity.auth.LoggedOutActivity
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.model.Account
import kotlin.reflect.KFunction
import nl.snp.mobile.R

class ShowPaidFeatureLogInAction(host: ActionHost) : Action(host) {
    override val handler: KSuspendFunction0<HandleResult> = ::perform

    private suspend fun perform(): HandleResult {
        val dialog = SimpleAlertDialogFragment.FACTORY.newFromResources(
                R.string.logged_out_dialog_generic_title,
                R.string.logged_out_dialog_generic_body,
                R.string.log_in_button,
                R.string.cancel
        )

        val alertResult = showDialog(dialog, actionName) as NotifyingDialogFragment
        // Only the positive click goes on; a negative click or cancel returns ErrorResult before
        // any activity starts.
        when(alertResult.dismissClick) {
            NotifyingDialogFragment.DismissClick.Positive -> {
                val intent = LoggedOutActivity.getLogoutIntent()
                startActivityForResult(intent)
            }
            else -> return HandleResult.ErrorResult(this)
        }

        // Checked after the activity returns, so a user who leaves it without logging in gets
        // ErrorResult.
        return when(Account.get().hasAccount) {
            true -> HandleResult.ActiveJobs(this)
            false -> HandleResult.ErrorResult(this)
        }
    }
}
