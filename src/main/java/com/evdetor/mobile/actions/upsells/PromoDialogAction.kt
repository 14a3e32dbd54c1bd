/*
 * Gates an action behind an account permission by showing a promo dialog when the permission is
 * missing, or always when skipPermission is set. The dialog's button decides the outcome: the
 * positive button chains into ShowUpsellAction, the negative button cancels, and anything else
 * just starts the jobs. After the upsell flow, the permission is checked again, so a purchase that
 * did not grant it still falls back to StartJobs. Config bundles the dialog resources, the
 * permission to check, the campaign tag and an optional analytics event name.
 */
package com.evdetor.mobile.actions.upsells

import actionhost.ActionHost
import kotlin.reflect.KSuspendFunction0
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment.DismissClick
import com.evdetor.mobile.fragments.searches.AnalyticsEvent
import com.evdetor.mobile.lib.model.Account
import app.ui2.PromoDialogFragment
import kotlin.reflect.KFunction
import nl.snp.mobile.R

class PromoDialogAction(
    host: ActionHost,
    private val config: Config,
    private val skipPermission: Boolean = false,
) : Action(host) {
    enum class Config(
        @param:RawRes val animation: Int,
        @param:StringRes val title: Int,
        @param:StringRes val header: Int,
        @param:StringRes val subtitle: Int,
        val permission: Account.Permission,
        val campaign: String,
        val instrumentation: String?,
    ) {
        Kaboom(
            R.raw.point_search_animation,
            R.string.upgrade_inspect_title,
            R.string.upgrade_inspect_head,
            R.string.upgrade_inspect_sub,
            Account.Permission.PersonalHeatmaps,
            "kaboom",
            AnalyticsEvent.KaboomUpsellEvent.eventName
        );
    }

    /**
     * Cancelled is still a StartJobs result, but callers can detect a cancellation by its type.
     */
    class Cancelled(action: Action) : HandleResult.StartJobs(action)

    override val handler: KSuspendFunction0<HandleResult> = ::perform

    private suspend fun perform(): HandleResult =
        if (skipPermission || !Account.get().hasPermission(config.permission)) {
            // The event is logged only for permission-driven displays with a non-null event name,
            // never for forced ones.
            config.instrumentation?.takeIf { !skipPermission }?.apply {
                RWApp.logEvent(this)
            }

            // skipPermission is passed on to the fragment too.
            val upsellDlg = PromoDialogFragment.newInstance(config, skipPermission)
            val result = showDialog(upsellDlg, actionName + ".upsell.${config.campaign}")
            // Only Positive and Negative have dedicated branches; any other dismissClick value
            // starts the jobs without the upsell.
            when ((result as NotifyingDialogFragment).dismissClick) {
                DismissClick.Positive -> ShowUpsellAction(
                    host,
                    config.campaign
                ).handle()

                DismissClick.Negative -> Cancelled(this)
                else -> HandleResult.StartJobs(this)
            }.let {
                // Only the Positive branch can yield DismissedResult or ActiveJobs; Cancelled and
                // plain StartJobs pass through the else branch unchanged.
                when {
                    // A declined upsell cancels the action.
                    it is ShowUpsellAction.DismissedResult -> Cancelled(this)

                    // Finishing the upsell flow without the permission falls back to StartJobs.
                    (it is HandleResult.ActiveJobs && !Account.get().hasPermission(config.permission)) ->
                        HandleResult.StartJobs(this)

                    else -> it
                }
            }
        } else {
            // The permission is already held, so no dialog is shown and the action proceeds as
            // ActiveJobs.
            HandleResult.ActiveJobs(this)
        }
}
