/*
 * Reconciles a route's tile set with the tiles content provider. Newly needed tiles are
 * incremented, tiles no longer needed are decremented, and the resulting ids are written to the
 * route's cache file. Provider progress reaches notifyProgress through dataSync, which is
 * registered only while perform runs and which matches a per-route tag. perform returns the stubs
 * the provider sends back for new tiles. It also clears the route's marking flags, unless an empty
 * set led to deleting the route.
 */
package com.evdetor.mobile.service.offline_task

import android.os.Bundle
import android.os.Looper
import app.database.TrouteDao
import app.jobs2.OperationJob
import logging.Logger2
import app.main.RWAppHelper
import app.provider.TilesContract
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.model.TileStub
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.troutes.Troute
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

class UpdateUsedTiles(info: OfflineSubtask.SubtaskInfo) :
    OfflineSubtask<UpdateUsedTiles.TrouteTiles, Collection<TileStub>>(info) {

    data class TrouteTiles(
        val generated: Set<TileStub> = setOf(),
        val cached: Set<TileStub> = setOf(),
        val oldIds: Collection<Long>? = null
    )

    override val weight = 1f

    /**
     * Includes the route's lId, so progress for different routes stays apart. callProvider sends
     * this tag with every call.
     */
    private val progressTag = "${UpdateUsedTiles::class.java.name}-${troute.lId}"

    @Suppress("LeakingThis")
    private val dataSync = object : AsyncRequestHandler() {
        @Suppress("NON_EXHAUSTIVE_WHEN")
        override fun onRequestOk(r: RWAsyncJob) {
            // Only operation jobs carrying this instance's tag are forwarded as progress; all
            // others are ignored.
            if (r is OperationJob) when (r.opTag) {
                progressTag -> notifyProgress(r.value)
            }
        }
    }

    init {
        // Looper.prepare throws if the thread already has a Looper, which is why the check comes
        // first.
        if (Looper.myLooper() == null) Looper.prepare()
    }

    /**
     * Sends command as the provider method name, with extras holding the progress tag plus
     * whatever paramsBlock adds. The result may be null.
     */
    private fun callProvider(command: String, paramsBlock: (Bundle) -> Unit): Bundle? {
        val extras = Bundle(2).apply {
            putString("progressTag", progressTag)
            paramsBlock(this)
        }

        return RWAppHelper.instance.contentResolver
            .call(TilesContract.contentUri, command, null, extras)
    }

    /**
     * Returns the provider's rowCount, or 0 when ids is empty or the provider returns no bundle.
     */
    private fun decrementTiles(ids: Collection<Long>): Int {
        val cIds = ids.isNotEmpty().forNullIfFalse { ids }
        return cIds?.let {
            callProvider("decrement") {
                it.putLongArray("ids", cIds.toLongArray())
            }?.getInt("rowCount")
        } ?: 0
    }

    /**
     * Returns the stubs the provider sends back under "stubs", or an empty list when tiles is
     * empty or nothing comes back.
     */
    private fun incrementTiles(tiles: Collection<TileStub>): List<TileStub> {
        val cTiles = tiles.isNotEmpty().forNullIfFalse { tiles }
        return cTiles?.let {
            callProvider("increment") {
                it.putParcelableArrayList("stubs", ArrayList(cTiles))
            }?.getParcelableArrayList<TileStub>("stubs")
        } ?: listOf()
    }

    /**
     * Stores the tiles' _id values as a JSON array. Write errors are logged, not thrown, so
     * perform carries on without the file.
     */
    private fun writeCacheFile(tiles: Collection<TileStub>) {
        try {
            troute.getCacheFile().parentFile?.mkdirs()
            OutputStreamWriter(FileOutputStream(troute.getCacheFile())).use { wr ->
                with(RWGson.gson) {
                    val tileIds = tiles.map { it._id }
                    toJson(tileIds, wr)
                }
            }
        } catch (fnf: FileNotFoundException) {
            Logger2.warn(fnf, "Could not write cache file")
        } catch (io: IOException) {
            Logger2.error(io)
        }
    }

    override suspend fun perform(input: TrouteTiles): Collection<TileStub> {
        // This ensures that our AsyncRequestProvider can handle the response - we
        // don't use this in any other capacity
        dataSync.register("TilesProvider")
        try {
        // For example, generated {A, B, C} and cached {B, C, D} send only A to the provider.
        val newTiles = incrementTiles(input.generated subtract input.cached)

        Logger2.info("$this.handle: added ${newTiles.size} new tiles")

        // A non-null oldIds replaces the cached-minus-generated set entirely, so every old id is
        // decremented. Without it, only D in the example above would be.
        val removedTiles = input.oldIds ?: (input.cached subtract input.generated).map { it._id }
        val deleted = decrementTiles(removedTiles)
        Logger2.info("$this.handle: removed $deleted old tiles")

        // Tiles in both sets, B and C above, are kept without a provider call.
        val allTiles = input.cached intersect input.generated

        Logger2.info("$this.handle: keeping ${allTiles.size} existing tiles")

        // The stubs the provider returned are added to the kept tiles.
        val tiles = allTiles + newTiles
        val requestNext =
            if (tiles.isNotEmpty()) {
                writeCacheFile(tiles)
                true
            } else {
                // With no tiles left, the cache file is removed. A route flagged NeedsDeletion is
                // then deleted, and its flags are left untouched.
                troute.getCacheFile().delete()
                if (troute.getFlag(Troute.Flag.NeedsDeletion)) {
                    // It's flagged for deletion, we can go ahead and delete it
                    val id = troute.id
                    if (id != null) {
                        // Delete based on remote id
                        Logger2.info("handle($this): Removing troute per flag")
                        TrouteDao.deleteByRemoteId(id, troute.type)
                    } else {
                        Logger2.info("handle($this): Troute has no valid remote id, cannot remove it")
                    }
                    false // Don't continue
                } else {
                    // Do continue, as we will have removed the needs_cleaning flag
                    true
                }
            }

        // Clear the marking flags and flag the troute for download if there are new tiles
        if (requestNext) {
            troute.needsTilesMarked = false
            troute.needsTilesCleaned = false
            // A download is requested only when the provider returned new stubs.
            troute.needsTilesDownloaded = newTiles.isNotEmpty()
            TrouteDao.upsert(troute)
        }

        return newTiles
        } finally {
            dataSync.unRegister()
        }
    }
}
