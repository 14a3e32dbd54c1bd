/*
 * Prepares the route editor for planning. Given a troute, it loads either a route to edit or a
 * trip whose track becomes a gray trace segment. With no troute, it asks whether to keep the
 * editor's current content. perform is the handler entry point: it checks whether the editor
 * already holds data, may ask the user to confirm, and then hands off to one of the two loaders.
 * Each loader runs its request through OfflineRetryableJobAction, then changes the editor on the
 * main dispatcher between begin and end; a failed load returns StartJobs.
 */
package app.planner

import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteDetailRequest
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.maps.planner.models.RouteEditor
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.snp.mobile.R

class SetupTroutePlannerAction(host: ActionHost, private val editor: RouteEditor, private val troute: Troute?): Action(host) {
    private suspend fun loadRouteForEditing(troute: Troute): HandleResult {
        Logger2.info("loadRouteForEditing: $troute")
        val jobRequest = TrouteDetailRequest(troute, editor.newLineColor)
        OfflineRetryableJobAction.create(jobRequest, host)
        // Both the route and its details are read only when the request reports no error, and a
        // null in either one counts as a failed load.
        val result = jobRequest.takeIf { it.hasNoError() }?.response?.troute?.troute
        val details = jobRequest.takeIf { it.hasNoError() }?.result
        if (result == null || details == null) {
            Logger2.warn("loadRouteForEditing: Failed to load route: ${jobRequest.error}")
            return HandleResult.StartJobs(this)
        }

        Logger2.info("loadRouteForEditing: Loaded $result for editing")
        // If the segment-limit warning has a handler, the route is not put into the editor; the
        // warning is handled instead and StartJobs is returned.
        val segmentAction = SegmentLimitWarningAction(host, details.segments.size, true).takeIf { it.hasHandler() }
        if (segmentAction == null) {
            withContext(Dispatchers.Main) {
                editor.begin()
                // Clearing first makes the loaded segments and pois replace the editor's content
                // instead of being added to it.
                editor.clear()
                editor.segments.addAll(details.segments)
                editor.pois.addAll(details.pois)
                editor.name = details.name
                editor.desc = details.description
                val vis = details.visibility
                // The loaded visibility is kept only for local routes or routes whose user is the
                // current one; all others get the account default.
                if (vis != null && (result.isLocal || result.user?.isSelf == true))
                    editor.visibility = vis
                else
                    editor.visibility = Account.get().defaultRouteVisibility
                // Ids are copied only for route troutes that have no user id or belong to the
                // current account.
                if (result.isRoute && (result.userId == null || result.userId == Account.get().id)) {
                    editor.localId = result.lId.toString()
                    editor.id = result.id?.value
                }
                editor.end()
            }
            return HandleResult.ActiveJobs(this)
        }
        segmentAction.handle()

        return HandleResult.StartJobs(this)
    }

    private suspend fun loadTripForTracing(troute: Troute): HandleResult {
        Logger2.info("loadTripForTracing: $troute")

        val jobRequest = TrouteLoad(troute)
        jobRequest.setCacheFirst(true)
        OfflineRetryableJobAction.create(jobRequest, host)
        val r = jobRequest.takeIf { it.hasNoError() }?.response?.troute
        val full = r?.full
        // Track points without a position are dropped, and each one kept becomes a RoutePoint with
        // 0.0. For example, 5 points with 2 missing positions give 3 route points; if none are
        // left, the load is treated as failed.
        val p = full?.track?.points?.mapNotNull { pt -> pt.pos?.let { RoutePoint(it, 0.0) } }
        if (r == null || full == null || p.isNullOrEmpty()) {
            Logger2.info("loadTripForTracing: Failed to load trip: no points")
            return HandleResult.StartJobs(this)
        }

        val traceSegment = EditSegment(p, emptyList(), AppUtils.getColor(R.color.trans_gray_21))
        withContext(Dispatchers.Main) {
            editor.begin()
            editor.clear()
            editor.pois.addAll(full.pois)
            editor.traceId = r.troute.shareURL
            editor.traceSegment = traceSegment
            editor.end()
        }

        // The tracing message is shown only after the editor has been filled with the trace.
        showDialog(SimpleAlertDialogFragment.FACTORY.createWithMessage(R.string.planner_tracing_message), actionName)

        return HandleResult.ActiveJobs(this)
    }


    override val handler = ::perform
    suspend private fun perform(): HandleResult {
        // The editor counts as holding data if it has any segment or a start point.
        val hasData = !editor.segments.isEmpty() || editor.startPoint != null

        troute?.let { troute ->
            if (hasData)
                // The confirmation is shown only when loading would replace existing editor
                // content.
                showConfirmDialog(null, R.string.planner_load_route, R.string.planner_load_route_confirm, R.string.planner_load_route_cancel, false)

            return if (!troute.isTrip)
                loadRouteForEditing(troute)
            else
                loadTripForTracing(troute)
        } ?: run {
            if (hasData) {
                val dialog = showDialog(SimpleAlertDialogFragment.FACTORY.newFromResources(null, R.string.planner_resume, R.string.planner_resume_resume, R.string.planner_resume_new_route).also { it.isCancelable = false }, actionName)
                // Only the Negative click clears the editor for a new route; any other dismissal
                // throws UserCancelledException.
                if (dialog.dismissClick == NotifyingDialogFragment.DismissClick.Negative)
                    editor.clear()
                else
                    throw UserCancelledException()
            }
        }

        return HandleResult.ActiveJobs(this)
    }
}
