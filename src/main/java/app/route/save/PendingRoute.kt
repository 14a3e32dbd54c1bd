/*
 * Records, before a route is saved, whether its cache file already existed and what its status
 * was, so it must be built before that file is written. Rollback deletes a file that the save
 * created and removes the photos that were inserted. It then restores the old status for a reused
 * record, or deletes a record that was newly created.
 */
package app.route.save

import app.cache.troute.TrouteCacheFiles
import app.database.PhotoStore
import app.database.TrouteDao
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import java.io.File

class PendingRoute internal constructor(val lId: TrouteLocalId, val troute: Troute, private val existing: Boolean) {
    val file: File = TrouteCacheFiles.fileFor(troute)

    private val fileExisted = file.exists()
    private val status = troute.status

    fun rollback(insertedPhotos: List<Long>) {
        if (!fileExisted && file.exists()) {
            file.delete()
        }
        PhotoStore.deletePhotos(insertedPhotos)
        if (existing) {
            TrouteDao.setStatus(lId, status)
        } else {
            TrouteDao.delete(lId)
        }
    }
}
