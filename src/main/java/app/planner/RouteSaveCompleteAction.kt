/*
 * Shows a "route saved" dialog and turns the button the user picked into the next step: view the
 * route, share its link, or plan a new route. The handler runs perform, which gets the dialog's
 * dismiss click back from showDialog and branches on it. Before launching anything, the None,
 * Positive and Negative branches finish the host activity.
 */
package app.planner

import android.content.Intent
import android.net.Uri
import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.dialog_fragment.CTADialogFragment
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.lib.model.Account
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.snp.mobile.R

class RouteSaveCompleteAction(
    host: ActionHost,
    private val shareUri: Uri
) : Action(host) {
    private suspend fun perform(): HandleResult {
        val info = CTADialogFragment.Info(
            textRes = R.string.route_saved,
            positiveTextRes = R.string.view_route,
            neutralTextRes = R.string.plan_new_route,
            negativeTextRes = if (Account.get().hasAccount) R.string.share_route else null
        )
        val frag = CTADialogFragment.create(info)
        val click = showDialog(frag).dismissClick
        when (click) {
            // Closing the dialog without pressing a button only finishes the activity.
            NotifyingDialogFragment.DismissClick.None -> finishActivity()
            NotifyingDialogFragment.DismissClick.Positive -> {
                finishActivity()
                // The saved route's URI is opened with a generic view intent.
                startActivity(AppUtils.newUriViewIntent(shareUri))
            }
            NotifyingDialogFragment.DismissClick.Negative -> {
                finishActivity()
                val intent = AppUtils.newActionIntent(Intent.ACTION_SEND)
                    .apply {
                        this.type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shareUri.toString())
                    }
                // The link goes out as plain text, and the chooser lets the user pick the app that
                // receives it.
                startActivity(Intent.createChooser(intent, "Share"))
            }
            NotifyingDialogFragment.DismissClick.Neutral -> {
                // Unlike the other branches, this one never calls finishActivity(). It runs on the main
                // thread and does nothing if the host activity is not a RoutePlanningActivity.
                withContext(Dispatchers.Main) {
                    (host.getHostDetails().activity as? RoutePlanningActivity)?.planNewRoute()
                }
            }
        }
        return HandleResult.ActiveJobs(this)
    }

    override val handler: (suspend () -> HandleResult?) = ::perform

}
