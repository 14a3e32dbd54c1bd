package com.evdetor.mobile.actions

import actionhost.ActionHost
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import base.AppDispatchers
import nl.snp.mobile.R
import app.resources2.AppUtils
class OfflineRetryableJobAction(host: ActionHost, val request: CachedNetRequest): Action(host) {
    companion object {
        suspend fun create(request: CachedNetRequest, host: ActionHost): HandleResult {
            return OfflineRetryableJobAction(host, request).handle()
        }
    }

    suspend fun askToGoOnline() {
        request.error = AppUtils.getString(R.string.unavailable_offline)
        showConfirmDialog(
            R.string.feature_unavailable,
            R.string.unavailable_offline,
            R.string.go_online,
            android.R.string.ok
        )

        // The preference is written before the refresh so offlineMode reads the new value, and
        // error is cleared afterwards so the dialog's message does not outlive it.
        AppUtils.writeBooleanPrefApp(AppUtils.getString(R.string.pref_offline_key), false)

        AppDispatchers.instance.onGoOnline()
        request.error = null
    }

    private val actionBlock: suspend () -> HandleResult = block@ {
        if (request.isOfflineCapable && AppDispatchers.instance.isOffline()) {
            // network request can work if we disable offline mode
            askToGoOnline()
        }

        request.doWork()

        if (request.error != null && !request.isOfflineCapable && AppDispatchers.instance.isOffline()) {
            // we failed because we are in offline mode: prompt the user to go online, then retry ("doWork")
            askToGoOnline()
            // The request is marked online before the single retry, and whatever error the retry
            // leaves is what fromRequest reports.
            request.isOffline = false
            request.doWork()
        }
        HandleResult.fromRequest(this, request)
    }
    override val handler get() = actionBlock
}
