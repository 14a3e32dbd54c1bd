/*
 * Produces the full troute for an offline task and can start a subtask chain, since defaultResult
 * returns Unit and no parent is needed. perform tries the on-disk cache first, then the network,
 * and throws TrackFailure when neither gives a troute.
 */
package com.evdetor.mobile.service.offline_task

import app.main.RWAppHelper
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.service.offline_task.OfflineSubtask.SubtaskInfo
import app.cache.troute.TrouteCacheFiles
import app.ui.NetworkMonitor

class DownloadTrouteSubtask(info: SubtaskInfo) :
    OfflineSubtask<Unit, TrouteFull>(info)
{
    override val weight = 1.0f
    private val defaultInput = Unit

    override suspend fun perform(input: Unit): TrouteFull {
        // The network is contacted only when the cache yields nothing, and a NoInternetFailure
        // from the network path escapes before the TrackFailure fallback.
        return fetchFromCache() ?: fetchFromNetwork() ?: throw createFailure()
    }

    override fun defaultResult() = defaultInput
    override fun createFailure() = OfflineTask.TrackFailure()

    @Throws(OfflineTask.NoInternetFailure::class)
    private fun fetchFromNetwork(): TrouteFull? {
        val network = TrouteLoad(troute)
        // Checked before doWork, so no request is attempted while the app is offline or has no
        // networks.
        if (RWAppHelper.isOffline || !NetworkMonitor.getInstance().internet.hasNetworks) {
            throw OfflineTask.NoInternetFailure()
        }
        network.doWork()
        // Only connection errors become NoInternetFailure; other errors fall through and yield
        // null.
        if (!network.hasNoError() && network.connectionError) {
            throw OfflineTask.NoInternetFailure()
        }
        // A response is discarded whenever error is set.
        return network.response?.troute?.full?.takeIf { network.error == null }
    }

    private fun fetchFromCache(): TrouteFull? {
        val offline = TrouteLoad(troute)
        val cacheExists = TrouteCacheFiles.isCached(troute)
        return if (cacheExists) {
            offline.setOffline(true)
            offline.doWork()
            offline.response?.troute?.full?.takeIf { offline.error == null }
        } else {
            null
        }
    }
}
