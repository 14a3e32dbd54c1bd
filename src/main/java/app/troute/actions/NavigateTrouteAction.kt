/*
 * Runs the navigate action for a route or trip: perform walks a fixed chain of gated steps, each
 * returning null to let the chain continue or a HandleResult that ends it early. After finding or
 * creating the local id, it requests a checkup, then shows the upsell, the disclaimer and the
 * no-cues warning, then fetches the troute when it is not cached, and finally starts the logging
 * activity. handler exposes perform only when isRouteOrTrip holds, and null otherwise.
 */
package app.troute.actions

import actionhost.ActionHost
import app.cache.troute.TrouteCacheFiles
import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action.HandleResult
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.actions.upsells.ShowUpsellAction
import com.evdetor.mobile.activity.BaseHomeActivity
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteCheckupRequest
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import kotlinx.coroutines.flow.flow
import logging.Logger2
import nl.snp.mobile.R

class NavigateTrouteAction(host: ActionHost, troute: Troute) : TrouteAction(host, troute) {
    override val resultCode: Int = R.drawable.ic_navigate_24dp
    override val cachedTitleRes: Int = R.drawable.ic_navigate_28dp
    override val titleRes: Int = R.string.navigate

    /**
     * Returns null when the troute is cached, loads without error (it is then upserted) or is
     * remotely cached; only when all three fail does it show the unavailable dialog and end the
     * chain with a result built from the failed load.
     */
    private suspend fun maybeFetchTroute(): HandleResult? {
        if (TrouteCacheFiles.isCached(troute)) return null

        clearState()
        val load = TrouteLoad(troute)
        OfflineRetryableJobAction.create(load, host)
        if (load.hasNoError()) {
            TrouteDao.upsert(troute)
            return null
        }
        if (TrouteCacheFiles.isRemoteCached(troute)) return null

        val dialog = SimpleAlertDialogFragment.newFromResources(
            titleResId = R.string.unavailable,
            messageResId = R.string.unavailable_long,
            positiveButton = android.R.string.ok,
            negativeButton = null,
        )
        dialog.withListener(getDialogTag())
        showDialog(dialog, "troute_unavailable")
        return HandleResult.fromRequest(this, load)
    }

    private suspend fun maybeRequestCheckup() {
        // A checkup is requested only when the troute cannot navigate or has no course points, and
        // this step never stops the chain, whatever the request does.
        if (troute.canNavigate && troute.hasCoursePoints) return

        clearState()
        TrouteCheckupRequest(troute).also{
            OfflineRetryableJobAction.create(it, host)
        }
    }

    /**
     * Skipped while an experience is active; otherwise shown until the user agrees once, using the
     * same preference key for the read and the write.
     */
    private suspend fun maybeShowDisclaimer() {
        val seenDisclaimer = AppUtils.getBooleanPref("com.evdetor.mobile.settings.SEEN_DISCLAIMER", false)
        if (!Experience.active() && !seenDisclaimer) {
            // Cancel throws UserCancelledException out of showConfirmDialog, so the flag is
            // written only once the user agrees.
            showConfirmDialog(
                titleRes = R.string.navigation_disclaimer_title,
                messageRes = R.string.navigation_disclaimer_content,
                positiveRes = R.string.i_agree,
                negativeRes = android.R.string.cancel,
                cancelable = false
            )
            AppUtils.writeBooleanPrefApp("com.evdetor.mobile.settings.SEEN_DISCLAIMER", true)
        }
    }

    private suspend fun maybeShowNoCuesWarning(): HandleResult? {
        // With no active experience and no course points, Positive continues (null), Negative
        // hands over to PlanTrouteAction and returns its result, and any other dismissal ends the
        // chain with an error result.
        if (Experience.active() || troute.hasCoursePoints) return null

        // Trips and routes get different message text; the title and buttons are shared.
        val text =
            if (troute.isTrip) R.string.navigation_no_cues_trip
            else R.string.navigation_no_cues_route

        val dialog = SimpleAlertDialogFragment.newFromResources(
            titleResId = R.string.navigation_no_cues_title,
            messageResId = text,
            positiveButton = R.string.start_navigating,
            negativeButton = R.string.open_route_planner,
        )
        val dismissClick =
            showDialog(dialog, "no_cues_warning").dismissClick

        if (dismissClick == NotifyingDialogFragment.DismissClick.Positive) return null
        if (dismissClick != NotifyingDialogFragment.DismissClick.Negative) return HandleResult.ErrorResult(this)

        // Open planner
        val planAction = PlanTrouteAction(host, troute)
        return planAction.handle()
    }

    /**
     * A troute that cannot navigate gets the navigation upsell, and the chain stops here, so no
     * disclaimer, warning or fetch follows.
     */
    private suspend fun maybeShowUpsell(): HandleResult? {
        if (troute.canNavigate) return null
        ShowUpsellAction(host, "navigation").handle()
        return ActionResult(this)
    }

    /**
     * Uses the existing local id, or upserts the troute and returns what the upsert gives back; a
     * null from either makes perform fail.
     */
    private fun getOrUpsertLocalId(): TrouteLocalId? {
        return troute.lId ?: run {
            Logger2.debug("maybeUpsertTroute: $troute is not in local DB, upserting")
            TrouteDao.upsert(troute)
        }
    }

    /**
     * The fetch runs last, only after the user has passed every dialog, so no load starts for a
     * navigation that is then cancelled.
     */
    private suspend fun perform(): HandleResult {
        val lId = getOrUpsertLocalId() ?: run {
            Logger2.info("perform: Troute $troute has no lId")
            return HandleResult.ErrorResult(this)
        }
        maybeRequestCheckup()
        maybeShowUpsell()?.let { return it }
        maybeShowDisclaimer()
        maybeShowNoCuesWarning()?.let { return it }
        maybeFetchTroute()?.let { return it }
        // The intent uses the local id taken at the start; it is not read again after the fetch.
        val intent = RouteLoggingActivity.createTrouteIntent(lId)
        // With an active experience, the home activity is started first and then the logging
        // activity, both from the host activity; otherwise only the logging activity is started.
        if (Experience.active()) {
            withHostActivity {
                BaseHomeActivity.start(it)
                it.startActivity(intent)
            }

        } else {
            startActivity(intent)
        }
        return HandleResult.ActiveJobs(this)
    }

    /**
     * Chosen once, on first access; a troute that is neither a route nor a trip gets no handler.
     */
    private val handlerFlow by lazy {
        if (isRouteOrTrip) ::perform
        else null
    }

    override val handler get() = handlerFlow
}
