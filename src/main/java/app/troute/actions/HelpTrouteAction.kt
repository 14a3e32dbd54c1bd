/*
 * Opens the help page in a web view activity and reports the action as an active job once the
 * activity has been started.
 */
package app.troute.actions

import actionhost.ActionHost
import android.net.Uri
import app.resources2.AppUtils
import com.evdetor.mobile.activity.WebviewActivity
import com.evdetor.mobile.lib.model.troutes.Troute
import nl.snp.mobile.R

class HelpTrouteAction(host: ActionHost, troute: Troute) : TrouteAction(host, troute) {

    override val titleRes: Int = R.string.help
    override val resultCode = R.drawable.ic_trsp_menu_help
    private val actionBlock: suspend () -> HandleResult.ActiveJobs = suspend {
        val intent = AppUtils.newActivityIntent(WebviewActivity::class.java)

        // The help address is passed as the intent's data URI.
        intent.data = Uri.parse("rwgpsx://evdetor.com/app_help")

        startActivityForResult(intent)
        HandleResult.ActiveJobs(this)
    }

    override val handler get() = actionBlock

}
