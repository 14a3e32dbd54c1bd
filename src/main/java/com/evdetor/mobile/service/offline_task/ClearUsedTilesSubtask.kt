package com.evdetor.mobile.service.offline_task

import com.evdetor.mobile.service.offline_task.OfflineSubtask.SubtaskInfo
import com.evdetor.mobile.service.offline_task.UpdateUsedTiles.TrouteTiles

class ClearUsedTilesSubtask(info: SubtaskInfo) :
    OfflineSubtask<TrouteTiles, TrouteTiles>(info)
{
    /**
     * Zero weight takes no share of the overall progress.
     */
    override val weight = 0f
    override suspend fun perform(input: TrouteTiles): TrouteTiles {
        // Cached tiles are kept and generated is emptied, so every cached tile is released. With no defaultResult, this needs a
        // parent.
        return TrouteTiles(
            cached = input.cached,
            generated = emptySet()
        )
    }
}
