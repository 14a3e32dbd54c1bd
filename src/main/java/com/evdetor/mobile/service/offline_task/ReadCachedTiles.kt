/*
 * Produces tile input holding only the route's stored tile ids, or an empty list when none load,
 * with generated and cached left empty.
 */
package com.evdetor.mobile.service.offline_task

internal class ReadCachedTiles(info: OfflineSubtask.SubtaskInfo) :
        OfflineSubtask<Unit, UpdateUsedTiles.TrouteTiles>(info) {
    override val weight = 0.5f

    override fun defaultResult() = Unit

    override suspend fun perform(input: Unit): UpdateUsedTiles.TrouteTiles =
        UpdateUsedTiles.TrouteTiles(oldIds = troute.loadTileIds() ?: listOf())
}
