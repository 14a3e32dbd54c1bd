/*
 * Deletes a troute after the user confirms, then shows a toast with the outcome. The action takes
 * one of three paths. A local troute is removed from the database. A troute with a related route
 * has that route deleted on the server. Otherwise the troute itself is deleted on the server. Each
 * path returns a HandleResult, and perform() turns it into the toast text. ActiveJobs means
 * success, StartJobs carries an error message, and ErrorResult shows nothing.
 */
package app.troute.actions

import actionhost.ActionHost
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.actions.Action.HandleResult
import com.evdetor.mobile.actions.Action.HandleResult.ActiveJobs
import com.evdetor.mobile.actions.Action.HandleResult.ErrorResult
import com.evdetor.mobile.actions.Action.HandleResult.StartJobs
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.troutes.RelatedRoutesRequest
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteRequest
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.util.isEditableBy
import com.evdetor.mobile.service.LocationLoggerThread
import com.evdetor.mobile.service.RWLoggingService
import com.evdetor.mobile.service.RoutesSyncService
import com.evdetor.mobile.service.TripsSyncService
import logging.Logger2
import nl.snp.mobile.R

class DeleteTrouteAction(host: ActionHost, troute: Troute, @StringRes private val messageRes: Int = R.string.delete_q) : TrouteAction(host, troute) {
    @DrawableRes final override val resultCode: Int = R.drawable.ic_trsp_menu_delete
    @StringRes final override val titleRes: Int = R.string.delete
    // Handler is only offered for the current trip, or for a troute that can be edited or has a related route
    private val performLazy = lazy { this.takeIf {
        if (!troute.isCurrentTrip) {
            isRouteOrTrip && Account.get().hasAccount && (troute.isEditableBy() || troute.relatedId != null)
        } else true
    }?.let { this::perform } }

    /**
     * Runs RelatedRoutesRequest through OfflineRetryableJobAction.create. Any outcome not handled
     * in the when below is reported through HandleResult.fromRequest.
     */
    private suspend fun deleteRemoteRelatedTroute(rid: String): HandleResult? {
        return RelatedRoutesRequest(rid).also { job ->
            OfflineRetryableJobAction.create(job, host)
            when {
                // On success only the local related-route row is removed; troute.relatedId keeps
                // its value.
                job.hasNoError() -> deleteRelatedRoute(rid) // It was deleted
                job.responseCode == 404 && troute.isEditableBy() -> { // It was already deleted
                    deleteRelatedRoute(rid)
                    troute.relatedId = null
                    // This returns from deleteRemoteRelatedTroute itself and skips fromRequest, so
                    // the caller gets the result of the troute's own remote delete.
                    return maybeDeleteRemoteTroute()
                }
            }
        }.let { HandleResult.fromRequest(this, it) }
    }

    /**
     * Deletes only when the troute has a local id and the account may edit it; any other case
     * yields StartJobs, which perform reports as an error.
     */
    private fun maybeDeleteLocalTroute(): HandleResult {
        troute.lId
            ?.takeIf { troute.isEditableBy() }
            ?.also { tripId ->
                // If the logging service is recording the troute we're deleting, stop logging
                RWLoggingService.getInstance()?.apply {
                    // Shuts the logger down only when it is recording this exact trip id, and does
                    // so before the row is deleted.
                    rideInfo?.tripId?.takeIf { it == tripId }?.also {
                        Logger2.debug("maybeDeleteLocalTroute: Stopping logging on troute that we're deleting")
                        sendCommand(LocationLoggerThread.LoggingStateCommand.Shutdown)
                    }
                }
                TrouteDao.delete(tripId)
                // Returns from the whole function out of the also block, so StartJobs below is
                // reached only when nothing was deleted.
                return ActiveJobs(this)
            }
        return StartJobs(this)
    }

    /**
     * Needs an editable troute with a valid id; otherwise, or when fromRequest yields null, the
     * result falls back to StartJobs.
     */
    private suspend fun maybeDeleteRemoteTroute(): HandleResult {
        return (if (troute.isEditableBy() && troute.idValid()) {
            TrouteRequest(troute).also { job ->
                OfflineRetryableJobAction.create(job, host)
                if (job.hasNoError()) {
                    // The local result is discarded; the returned value comes from the request.
                    maybeDeleteLocalTroute()
                    RWApp.getApp().startService(AppUtils.newActivityIntent(if (troute.isTrip) TripsSyncService::class.java else RoutesSyncService::class.java))
                }
            }.let { HandleResult.fromRequest(this, it) }
        } else null) ?: StartJobs(this)
    }

    private suspend fun perform(): HandleResult? {
        showConfirmDialog(messageRes, R.string.cannot_undo)
        val planned = troute.isLocal
        val relatedId = troute.relatedId
        // A local troute takes the local path even when it has a relatedId; that combination is
        // only logged.
        if (planned && relatedId != null) {
            Logger2.warn("perform: ${troute} relatedId ${relatedId}")
        }
        clearState()
        // For example, a remote troute with relatedId "r1" goes to deleteRemoteRelatedTroute. A
        // remote troute without one gets null from the else branch, and the elvis then calls
        // maybeDeleteRemoteTroute.
        val ret = when {
            planned -> maybeDeleteLocalTroute()
            relatedId != null -> deleteRemoteRelatedTroute(relatedId)
            else -> null
        } ?: maybeDeleteRemoteTroute()
        val resultId: String?
        when(ret) {
            is ActiveJobs -> {
                resultId = AppUtils.getString(R.string.deleted)
            }
            is StartJobs -> {
                // Shows the first request's error text, or a generic error when there is none.
                resultId = ret.requests?.firstOrNull()?.error ?: AppUtils.getString(R.string.generic_error)
            }
            is ErrorResult -> {
                resultId = null
            }
        }
        // ErrorResult leaves resultId null, so no toast is shown.
        resultId?.also {
            showToast(it, 1)
        }
        return ret
    }

    private fun deleteRelatedRoute(relatedId: String) {
        TrouteDao.deleteRelatedRouteById(relatedId)
    }

    /**
     * Null when the gate in performLazy failed, so no handler is offered.
     */
    override val handler get() = performLazy.value
}
