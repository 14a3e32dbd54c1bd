/*
 * Finds track points stored under route IDs other than the latest trip and moves each group into a
 * new placeholder troute marked as awaiting upload. After that it starts the upload service.
 */
package app.jobs

import app.database.TrackPointStore
import app.database.TrouteDao
import app.main.RWAppHelper
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteMetadata
import com.evdetor.mobile.service.upload.UploadService
import logging.Logger2

class RecoverOrphanTripsJob : RWAsyncJob() {
    private fun recoverTrip(id: TrouteLocalId) {
        val first = TrackPointStore.getFirstTimestamp(id)
        // Falls back to the current time when the route has no points with a timestamp.
        val created: Long = first ?: System.currentTimeMillis()

        val newId = TrouteDao.createPlaceholder(created)
        if (null != newId) {
            val updated = TrackPointStore.changeRouteId(id, newId)
            val metadata = TrouteMetadata(newId)
            metadata.recoveredOrphanTrip.value = "true"
            TrouteDao.setStatus(newId, TrouteStatus.AwaitingUpload)
            Logger2.info("recoverTrip: Recovered $updated points from ${id.value} into ${newId.value}")

        } else {
            Logger2.warn("recoverTrip: Unable to create new trip to recover points for ${id.value}")
        }
    }

    override fun doWork() {
        val tripIds = TrackPointStore.getAllRouteIds()
        // Every stored route ID except the latest trip counts as an orphan. For IDs [4, 7, 9] with
        // latest 9, only 4 and 7 are recovered. A null result from getAllRouteIds gives an empty
        // list.
        val dangling = tripIds?.minus(listOfNotNull(TrouteDao.latestTripId)) ?: emptyList()
        Logger2.info("RecoverOrphanTripsJob: ${dangling.size} orphan trip(s)")

        if (dangling.isNotEmpty()) {
            for (id in dangling)
            {
                recoverTrip(id)
            }

            // Started whenever at least one orphan was found, even if every recovery failed.
            UploadService.startService(RWAppHelper.instance)
        }
    }
}
