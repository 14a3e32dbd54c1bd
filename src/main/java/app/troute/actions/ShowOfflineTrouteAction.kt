/*
 * Lets a route or trip that is marked for download reach the offline downloads list. The current
 * drawer screen switches to that list when it can; otherwise the home screen is started on the
 * offline tab.
 */
package app.troute.actions

import android.content.Intent
import kotlin.reflect.KSuspendFunction0
import android.net.Uri
import app.library.empty.OfflineTroutesFragment
import app.resources2.AppUtils
import com.evdetor.mobile.activity.BaseHomeActivity
import com.evdetor.mobile.activity.DrawerHomeActivity
import com.evdetor.mobile.lib.model.troutes.Troute
import actionhost.ActionHost
import nl.snp.mobile.R
import kotlin.reflect.KFunction

class ShowOfflineTrouteAction(host: ActionHost, troute: Troute) : TrouteAction(host, troute) {
    override val handler: KSuspendFunction0<HandleResult>? by lazy {
            when {
                // Local troutes, troutes that are neither route nor trip, and troutes not marked
                // for download get no handler, decided once on first access.
                troute.isLocal || !isRouteOrTrip || !isMarkedForDownload -> null
                else -> this::perform
            }
    }

    override val titleRes = R.string.go_to_downloads
    override val resultCode = R.drawable.ic_trsp_menu_check

    private suspend fun perform(): HandleResult {
        // True only when the host is a DrawerHomeActivity, after it has opened the offline
        // fragment.
        val success = withHostActivity { activity ->
            if(activity is DrawerHomeActivity) {
                activity.openClassItem(OfflineTroutesFragment::class.java)
                true
            } else {
                false
            }
        }

        // The current screen cannot switch to the downloads list itself, so open the home screen on that tab.
        if(!success) {
            // Inside apply the target class is the receiver for building the intent, while
            // startActivityForResult still resolves to this action.
            BaseHomeActivity.getTargetClass().apply {
                val i = AppUtils.newActivityIntent(this)
                        .putExtra(DrawerHomeActivity.TAB_KEY, "offline")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .setData(Uri.parse("trailapp://app/home#offline"))
                startActivityForResult(i)
            }
        }

        return HandleResult.ActiveJobs(this)
    }
}
