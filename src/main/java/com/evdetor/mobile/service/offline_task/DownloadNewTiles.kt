/*
 * Downloads each tile stub that the tile cache does not already hold and reports percentage
 * progress as it goes. It stops early on cancellation or when connectivity is lost. Only after
 * every tile is handled without error does it send the pin request and clear the route's download
 * flag.
 */
package com.evdetor.mobile.service.offline_task

import app.main.RWAppHelper
import app.database.TileCache
import app.database.TrouteDao
import logging.Logger2
import app.resources2.AppUtils
import app.tiles.fetch.TileDownloadJob
import app.ui.NetworkMonitor
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.lib.jobs.net.troutes.PinRequest
import com.evdetor.mobile.lib.model.TileStub
import java.math.RoundingMode
import kotlinx.coroutines.withContext
import nl.snp.mobile.R

internal class DownloadNewTiles(info: OfflineSubtask.SubtaskInfo) : OfflineSubtask<Collection<TileStub>, Unit>(info) {
    private val title = AppUtils.getString(R.string.downloading_maps)
    /**
     * Relative weight, larger than the 2, 1 and 0.5 that the other subtasks here use.
     */
    override val weight = 10.0f

    override val label = title

    override suspend fun perform(input: Collection<TileStub>) {
        val total = input.size
        var anyFailed = false

        notifyProgress(0.0f)
        withContext(scope.coroutineContext) {
            input.forEachIndexed { index, it ->
                checkCancelled()
                // Connectivity is checked before the cache check, so going offline aborts the run
                // even when the remaining tiles are cached.
                if (RWAppHelper.isOffline || !NetworkMonitor.getInstance().internet.hasNetworks) throw OfflineTask.NoInternetFailure()

                // Progress is index over total, so tile 3 of 10 gives 0.3, shown rounded down. An
                // empty input never enters the loop, so there is no division by zero.
                val progress = index.toFloat() / total
                val displayedProgress = RWConvert.getPercentage(progress.toDouble(), roundingMode = RoundingMode.DOWN)
                notifyProgress(progress, "$label - $displayedProgress")
                if (TileCache.exists(it)) return@forEachIndexed // Skip it if we already have it

                with (TileDownloadJob(it)) {
                    doWork()
                    // Clear the data field no matter what; the tile data isn't kept here.
                    it.data = null

                    if (error != null) {
                        Logger2.info("Tile download failed  $tileUrl: $error")
                        // A job flagged failed aborts at once. Other errors are only recorded, so
                        // the remaining tiles still download.
                        if (failed) throw OfflineTask.NoInternetFailure()
                        anyFailed = true
                    }
                }
            }
        }
        // Any recorded error stops here, so the pin and flag reset below run only after a clean
        // pass.
        if (anyFailed) throw createFailure()

        PinRequest(troute, "download").doWork()
        // We're done doing all the things; make sure that our flags updated to update our info
        troute.needsTilesDownloaded = false
        TrouteDao.upsert(troute)
    }
}
