/*
 * Rebuilds offline map data for kept troutes, then re-downloads every dirty tile, and reports
 * progress through throttled IndexedJob posts. doWork runs in a set order. An optional leak-fix
 * pass, controlled by a preference, first resets keep flags. It then runs a download, generate and
 * mark-used chain for each kept troute, and flags the failures for retry. The job then turns that
 * preference off, downloads the dirty tiles, and stores whether any download failed in the
 * MISSING_MAPS preference. Progress is counted at 100 units per troute or tile.
 */
package app.jobs

import android.os.Handler
import app.cache.troute.TrouteCacheFiles
import app.database.TileCache
import app.database.TrouteDao
import app.jobs2.IndexedJob
import app.mbtiles.HostedTileSource
import app.resources2.AppUtils
import app.tile.TileDownloader
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.TileStub
import com.evdetor.mobile.lib.model.misc.iterator
import com.evdetor.mobile.lib.model.troutes.TrouteCursorIterator
import com.evdetor.mobile.lib.util.postDelayedAction
import com.evdetor.mobile.service.offline_task.DownloadTrouteSubtask
import com.evdetor.mobile.service.offline_task.GenerateTiles
import com.evdetor.mobile.service.offline_task.OfflineSubtask
import com.evdetor.mobile.service.offline_task.OfflineTask
import com.evdetor.mobile.service.offline_task.UpdateUsedTiles
import logging.Logger2
import kotlinx.coroutines.runBlocking
import kotlin.math.roundToInt

class MissingMapsJob : RWAsyncJob() {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the job, so the
     * progress posts run on that thread.
     */
    private val handler = Handler()
    private var progressValue = 1
    private var progressPercent = 0
    private var updatePending = false

    /**
     * Coalesces updates: each call overwrites the latest values, but only one post is scheduled
     * per 125 ms window. The post reads the fields when it runs, so three calls inside one window
     * produce a single IndexedJob carrying the third call's numbers.
     */
    private fun postProgress(value: Int, percent: Int) {
        progressValue = value
        progressPercent = percent

        if (!updatePending) {
            updatePending = true
            handler.postDelayedAction(125) {
                updatePending = false
                IndexedJob(progressValue, progressPercent).also { it.tag = tag }.enqueue()
            }
        }
    }

    override fun doWork() {
        // Sent before any totals are known.
        postProgress(-1, -1)

        var failedDownload = false
        // Defaults to true, so the leak-fix pass runs until the preference is written false below.
        var doLeakFix = AppUtils.getBooleanPref("com.evdetor.mobile.settings.PERFORM_LEAK_FIX", true)
        if (doLeakFix) {
            Logger2.info("Resetting keep flags")
            // The returned count is logged as the number of tiles unkept.
            val updated = TileCache.clearDirty()
            Logger2.info("$updated tiles unkept")
        }

        val downloader = TileDownloader(null, HostedTileSource())
        var total = 0
        var count = 0
        TrouteDao.queryKept()?.use { cursor ->
            total = cursor.count * 100
            for (t in TrouteCursorIterator(cursor)) {
                // Only troutes without cached files are loaded. A load error marks the run as
                // failed but does not stop the loop.
                if (!TrouteCacheFiles.isCached(t)) {
                    val downloadTrouteJob = TrouteLoad(t)
                    downloadTrouteJob.doWork()
                    if (downloadTrouteJob.error != null)
                        failedDownload = true
                }
                if (doLeakFix) {
                    var didFail = false
                    // Blocks this worker thread until the three chained subtasks finish in order
                    // or one of them throws Failure.
                    runBlocking {
                        try {
                            val subtaskInfo = OfflineSubtask.SubtaskInfo(t, this) { _, value ->
                                postProgress(total, count + (value * 100).roundToInt())
                            }
                            DownloadTrouteSubtask(subtaskInfo).chainTo(GenerateTiles(subtaskInfo)).chainTo(UpdateUsedTiles(subtaskInfo)).await()
                        } catch (err: OfflineTask.Failure) {
                            Logger2.info("run: failure: $err")
                            didFail = true
                        }
                    }

                    if (didFail) { // check again next time
                        // Persisted through upsert so the troute row keeps both flags after this
                        // job ends.
                        t.needsTilesMarked = true
                        t.needsTilesDownloaded = true

                        TrouteDao.upsert(t)
                    }
                }
                // Advances after every troute, whether or not a step failed.
                count += 100
                postProgress(total, count)
            }
        }

        doLeakFix = false
        // Written only after the troute pass completes, so an exception thrown earlier leaves the
        // pass enabled for the next run.
        AppUtils.writeBooleanPref(RWApp.getApp(), "com.evdetor.mobile.settings.PERFORM_LEAK_FIX", doLeakFix)

        var failedTiles = 0
        TileCache.queryDirty()?.use { cursor ->
            total += cursor.count * 100
            Logger2.info("Downloading ${cursor.count} map tiles")
            cursor.iterator { TileStub(it) }.forEach { tile ->
                if (canceled)
                    return@forEach

                tile.etag = null
                if (downloader.downloadTile(tile)) {
                    TileCache.store(tile, true)
                } else {
                    failedDownload = true
                    failedTiles += 1
                }
                count += 100
                postProgress(total, count)
            }
        }

        // Only counted for the log line. Nothing is removed here.
        val removedTiles = TileCache.countStale(RWMap.MapType.Rwgps.ordinal)
        Logger2.info("Job complete total:$total failed:$failedTiles removed:$removedTiles canceled:$canceled")
        if (!canceled) {
            // Left unchanged on cancel, so the previous value stands.
            AppUtils.writeBooleanPref(RWApp.getApp(), "com.evdetor.mobile.settings.MISSING_MAPS", failedDownload)
        }
    }

    companion object
}
