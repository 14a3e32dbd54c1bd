/*
 * Runs as an async job that walks the tile cache rows from queryWithEtag and moves each tile
 * file's bytes into the cache. totalCount and processedCount start at -1. They are posted as
 * progress through IndexedJob under this job's tag, first before the cursor opens and then after
 * every tenth tile. A tile left with no data and a positive keep counts as failed and sets the
 * missing-maps preference. The tile directory is deleted only when the job was not canceled.
 */
package app.jobs

import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.model.TileStub
import com.evdetor.mobile.lib.model.misc.iterator
import app.database.TileCache
import app.jobs2.IndexedJob
import logging.Logger2
import app.resources2.AppUtils
import java.io.IOException

/**
 * A job that moves map tiles stored as files into the tile cache, deleting each file once read.
 */
class MapTileImportJob : RWAsyncJob() {

    /**
     * Both stay at -1 until the cursor is opened, so the first progress post carries two -1
     * values.
     */
    private var totalCount = -1
    private var processedCount = -1

    override fun doWork() {
        scheduleProgressJob()
        processedCount = 0
        Logger2.info("handle: Importing map tiles")

        var failed = 0
        // Starts from the stored flag, so an earlier missing-maps mark is kept; the job only ever
        // writes true.
        var missingMaps = AppUtils.getBooleanPref("com.evdetor.mobile.settings.MISSING_MAPS", false)
        val cache = TileCache
        cache.queryWithEtag()?.use { cursor ->
            totalCount = cursor.count
            Logger2.info("handle: $totalCount map tiles")
            cursor.iterator { TileStub(it) }.forEach { stub ->
                if (canceled) {
                    return@forEach
                }

                // If tile exists, store and delete
                val tileFile = stub.path
                // Missing or empty files are skipped, and the stub keeps whatever data its cursor
                // row gave it.
                if (tileFile.exists() && tileFile.length() > 0) {
                    try {
                        stub.data = tileFile.readBytes()
                        // Reached only if readBytes succeeded; an IOException leaves the file in
                        // place and is logged.
                        tileFile.delete()
                    } catch (e: IOException) {
                        Logger2.error(e)
                    }
                }

                val data = stub.data
                when {
                    data?.isNotEmpty() == true -> {
                        cache.store(stub, true)
                    }
                    stub.keep > 0 -> {
                        failed++
                        missingMaps = true
                    }
                }

                processedCount++
                if (processedCount % 10 == 0)
                    scheduleProgressJob()
            }
        }


        Logger2.info("handle: Job complete, total: $totalCount failed:$failed canceled:$canceled")

        if (missingMaps) {
            AppUtils.writeBooleanPref(RWApp.getApp(), "com.evdetor.mobile.settings.MISSING_MAPS", true)
        }

        if (!canceled)
            // A canceled run keeps the directory, so the unread tile files stay on disk.
            cache.tileDirectory.deleteRecursively()
    }

    private fun scheduleProgressJob() {
        IndexedJob(totalCount, processedCount).setTag(tag).enqueue()
    }
}
