/*
 * Marks a batch of troutes to be kept on the device and starts the offline sync service. For any
 * troute the account may not download, a checkup request runs first. Each troute that passes is
 * flagged, saved if its flags changed, and counted. The count then decides the outcome: a started
 * snackbar, the last checkup failure, or an upsell.
 */
package app.troute.actions

import actionhost.ActionHost
import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.actions.upsells.ShowUpsellAction
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteCheckupRequest
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.service.OfflineSyncService
import logging.Logger2
import nl.snp.mobile.R

class DownloadTroutesAction(host: ActionHost, private val troutes: List<Troute>, private val startedMessage: String? = AppUtils.getString(R.string.download_started)) : Action(host) {
    override val titleRes = R.string.download_all
    override val resultCode = R.drawable.ic_trsp_menu_download

    /**
     * Offline permission on the account covers every troute; without it, only troutes with
     * premiumEnabled pass.
     */
    private fun canDownload(troute: Troute): Boolean {
        return Account.get().hasPermission(Account.Permission.Offline) ||
                troute.premiumEnabled
    }

    private suspend fun perform(): HandleResult {
        var failedResult: HandleResult? = null
        var downloadCount = 0

        for (troute in troutes) {

            // A later failing checkup overwrites failedResult, so the last failure is the one
            // returned.
            if (!canDownload(troute)) {
                clearState()
                val checkupJob = TrouteCheckupRequest(troute)
                OfflineRetryableJobAction.create(checkupJob, host)

                if (!checkupJob.hasNoError()) {
                    Logger2.warn("perform: troute checkup failed for $troute: ${checkupJob.error}")
                    failedResult = HandleResult.fromRequest(this, checkupJob)
                }
            }

            // Checked again after a checkup
            if (canDownload(troute)) {
                var flags = troute.flags
                troute.keepOnDevice = true
                troute.keepMapsOnDevice = true
                // Tiles are marked and the troute is upserted only when the keep assignments
                // changed flags, so troutes that were already kept cause no database write.
                if (flags != troute.flags) {
                    troute.needsTilesCleaned = false
                    troute.needsTilesMarked = true
                }

                if (flags != troute.flags) {
                    TrouteDao.upsert(troute)
                }
                downloadCount++
            }
        }

        // Trigger sync
        if (downloadCount > 0) {
            startService(AppUtils.newActivityIntent(OfflineSyncService::class.java))
        }

        // Example: with three troutes where two pass and one checkup fails, the sync starts, the
        // snackbar is skipped and that checkup's result is returned. If the third troute stayed
        // blocked without an error, the upsell is shown instead.
        return if (downloadCount == troutes.size) {
            // Show a small message that we've started the download
            startedMessage?.let { showSnackbar(it, 0) }
            HandleResult.ActiveJobs(this)
        } else {
            failedResult ?: run {
                ShowUpsellAction(host, "offline_maps").start()
                TrouteAction.ActionResult(this)
            }
        }
    }

    private val lazyPerform by lazy {
        // An empty list makes all() true, so perform never runs with zero troutes.
        if (Experience.active() || troutes.all { !(it.isRoute || it.isTrip) }) {
            null
        } else {
            ::perform
        }
    }
    override val handler get() = lazyPerform
}
