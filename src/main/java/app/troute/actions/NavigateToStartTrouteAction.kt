/*
 * Offers an action that opens a map app at a troute's start, taken from the first positioned point
 * among its first ten track points. When none of those points has a position the handler is null.
 * Otherwise perform launches a geo intent, returning ActiveJobs after a launch and StartJobs when
 * no position exists or launching throws.
 */
package app.troute.actions

import android.net.Uri
import kotlin.reflect.KSuspendFunction0
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import logging.Logger2
import kotlin.reflect.KFunction
import nl.snp.mobile.R
import actionhost.ActionHost

class NavigateToStartTrouteAction(actions: ActionHost, troute: Troute, trouteFull: TrouteFull) : TrouteAction(actions, troute) {
    private val trouteFull = trouteFull
    override val titleRes: Int = R.string.nav_to_start
    override val resultCode: Int = R.drawable.ic_trsp_menu_navigate

    // Only the first ten track points are searched for a usable position.
    private val startPos = trouteFull.track.points.asSequence().take(10).firstOrNull { it.pos != null }?.pos

    /**
     * Computed once on first access, so later reads reuse the same null or function reference.
     */
    override val handler: KSuspendFunction0<Action.HandleResult>? by lazy {
        if(startPos == null) { null }else{ ::perform }
    }

    private suspend fun perform(): Action.HandleResult {
        val startPos = startPos
            ?: return Action.HandleResult.StartJobs(this)
        // For a position of 52.1, 5.3 the URI is geo:0,0?q=52.1,5.3(Ride Start), a query that
        // labels that point.
        val intent = AppUtils.newViewIntent(Uri.parse("geo:0,0?q=${startPos.latitude},${startPos.longitude}(Ride Start)"))
        try {
            startActivityForResult(intent)
            return Action.HandleResult.ActiveJobs(this)
        } catch (e: Exception) {
            // Any exception from launching is logged and execution falls through to return
            // StartJobs.
            Logger2.error(e, "Failed to start intent to view ${intent.data}")
        }
        return Action.HandleResult.StartJobs(this)
    }
}
