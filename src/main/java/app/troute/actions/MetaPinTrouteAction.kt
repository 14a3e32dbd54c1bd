/*
 * Shared base for pin actions. The handler exists only for a non-local, non-segment troute outside
 * an active experience, and only when the troute's current favorite state equals isPinEnabled.
 * Running it first asks users without an account to log in, then sends the subclass's pin job
 * through the offline-retryable runner and shows either the error or a success snackbar.
 */
package app.troute.actions

import actionhost.ActionHost
import app.actions.misc.ShowPaidFeatureLogInAction
import app.resources2.AppUtils
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import logging.Logger2

abstract class MetaPinTrouteAction(host: ActionHost, troute: Troute) : TrouteAction(host, troute) {

    /**
     * When set, label replaces the toastTextRes string in the success snackbar.
     */
    protected open val label: String? = null

    private val pinAction = lazy {
        if (!troute.isLocal && !Experience.active() && troute.type != Troute.Type.Segment && checkFavorite() == isPinEnabled) {
            ::perform
        } else {
            null
        }
    }
    override val handler get() = pinAction.value


    protected abstract val isPinEnabled: Boolean
    protected abstract val toastTextRes: Int

    protected abstract fun createPinJob(): CachedNetRequest

    private fun checkFavorite(): Boolean {
        // A troute without a remote id never counts as a favorite.
        val favKey = troute.id?.value
        return if (favKey != null) {
            Account.get().hasFavorite(troute.type.typeName, favKey)
        } else {
            false
        }
    }

    private suspend fun perform(): HandleResult {
        // Users without an account are asked to log in first
        val shouldRun = when {
            // The pin goes ahead only if the login prompt returns ActiveJobs, and any other result
            // ends in an ErrorResult.
            !Account.get().hasAccount -> ShowPaidFeatureLogInAction(host).handle() is HandleResult.ActiveJobs
            else -> true
        }
        if (!shouldRun) {
            return HandleResult.ErrorResult(this)
        }

        clearState()
        val request = createPinJob()
        OfflineRetryableJobAction.create(request, host)

        val error = request.getError()
        if (error != null) {
            showSnackbar(error, 0)
        } else {
            Logger2.log("${this.javaClass.simpleName} for ${troute.type} ${troute.id} succeeded")
            val text = label ?: AppUtils.getString(toastTextRes)
            showSnackbar(text, 0, 20)
        }

        return HandleResult.fromRequest(this, request)
    }
}
