/*
 * Opens the premium purchase screen, but first offers a sign-in prompt when nobody is signed in
 * and a preference says the last user paid. perform builds a nullable result from that prompt, and
 * a null result means falling through to PremiumUpsellActivity. The ActiveJobs subclasses let
 * callers such as PromoDialogAction tell a dismissal apart from a completed flow.
 */
package com.evdetor.mobile.actions.upsells

import actionhost.ActionHost
import kotlin.reflect.KSuspendFunction0
import android.app.Activity
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.activity.auth.LoginActivity
import com.evdetor.mobile.activity.upgrades.PremiumUpsellActivity
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment.DismissClick
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.model.Account
import kotlin.reflect.KFunction
import nl.snp.mobile.R
import app.resources2.AppUtils

class ShowUpsellAction(
    host: ActionHost,
    private val campaign: String? = null,
) : Action(host) {
    /**
     * Returned when the user signed back in from the prompt.
     */
    class LoggedInResult(action: Action) : HandleResult.ActiveJobs(action)

    /**
     * Signals that the user declined the sign-in prompt or that login did not return RESULT_OK;
     * PromoDialogAction turns it into Cancelled.
     */
    class DismissedResult(action: Action) : HandleResult.ActiveJobs(action)

    override val handler: KSuspendFunction0<HandleResult> = ::perform

    private suspend fun perform(): HandleResult {
        // Both conditions are needed. A signed-in account, or a missing preference (which defaults
        // to false), skips the prompt.
        val lastUserPaid = !Account.get().hasAccount &&
            AppUtils.getBooleanPref("com.evdetor.mobile.settings.SETTINGS_LAST_USER_PAID", false)
        val handled = when (lastUserPaid) {
            true -> {
                val prompt = SimpleAlertDialogFragment.newFromResources(
                    null,
                    R.string.upsell_log_back_in,
                    R.string.signIn,
                    R.string.dismiss,
                    R.string.buy_upgrade
                )
                val result = showDialog(prompt, actionName + ".logBackIn")
                when ((result as NotifyingDialogFragment).dismissClick) {
                    DismissClick.Positive -> {
                        val loginIntent = AppUtils.newActivityIntent(LoginActivity::class.java)
                        val loginResult = startActivityForResult(loginIntent)
                        // Only RESULT_OK counts as a successful sign-in; a cancelled login or any
                        // other result code is treated as a dismissal.
                        if (loginResult.first == Activity.RESULT_OK) {
                            LoggedInResult(this)
                        } else {
                            DismissedResult(this)
                        }
                    }

                    // A null result here makes the elvis below open the purchase screen, just like
                    // the non-prompt path.
                    DismissClick.Neutral -> null

                    // None is grouped with Negative, so closing the prompt without pressing a
                    // button also counts as a dismissal.
                    DismissClick.Negative,
                    DismissClick.None,
                    -> DismissedResult(this)
                }
            }

            else -> null
        }

        // The purchase screen opens only when handled is null; the campaign extra is attached only
        // when a campaign was given.
        return handled
            ?: (AppUtils.newActivityIntent(PremiumUpsellActivity::class.java).apply { campaign?.also { putExtra("campaign", it) } })
                .let {
                    startActivityForResult(it)
                    // ActiveJobs is returned whatever the purchase activity reports, so callers
                    // must recheck the permission themselves, as PromoDialogAction does.
                    HandleResult.ActiveJobs(this)
                }
    }
}
