/*
 * Finds which of the troute's tile ids are already stored in TileCache and puts them in the cached
 * set, leaving generated as received. Its empty default input lets it start a chain.
 */
package com.evdetor.mobile.service.offline_task

import com.evdetor.mobile.service.offline_task.OfflineSubtask.SubtaskInfo
import com.evdetor.mobile.service.offline_task.UpdateUsedTiles.TrouteTiles
import logging.Logger2
import app.database.TileCache

class LoadCachedTilesSubtask(info: SubtaskInfo) :
    OfflineSubtask<TrouteTiles, TrouteTiles>(info)
{
    override val weight = 1.0f

    override suspend fun perform(input: TrouteTiles): TrouteTiles {
        val t = troute
        val tileIds = t.loadTileIds()
        val totalTiles = tileIds?.size ?: 0
        val cachedTiles = tileIds?.toSet()?.chunked(500)?.flatMapIndexed { i, chunk ->
            checkCancelled()
            // Ids are deduplicated and queried 500 per chunk, with a cancellation check before
            // each query. With 1200 ids, the three chunks report 0, about 0.42 and about 0.83.
            notifyProgress(i * 500f / totalTiles)
            TileCache.findTilesByIds(chunk)
        }?.toSet() ?: emptySet()
        Logger2.debug("$this.handle: loaded ${cachedTiles.size} cached tiles for $t")
        // Keeps the input's generated set and replaces only cached.
        return input.copy(cached = cachedTiles)
    }

    override fun defaultResult() = TrouteTiles()

    companion object
}
