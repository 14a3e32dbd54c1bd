/*
 * Uploads one locally recorded troute and reconciles local data with the server's answer. doUpload
 * loads the troute's upload info from the database and hands it to uploadTrip, which builds a
 * TripSaveRequest, reports body progress and branches on the HTTP outcome. Success deletes local
 * points and events and points the photos at the remote trip. Some 400 and 404 answers change
 * local state and call scheduleRestart instead of setting a result, so the base class runs
 * doUpload again once the job completes.
 */
package com.evdetor.mobile.lib.jobs.uploaders

import app.database.EventDao
import app.database.PhotoStore
import app.database.TrackPointStore
import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.jobs.net.troutes.TripSaveRequest
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteUploadInfo
import com.evdetor.mobile.output.FitPublisher
import logging.Logger2
import kotlinx.coroutines.CoroutineScope
import nl.snp.mobile.R

class TrouteUploader(private val localId: TrouteLocalId,
                     scope: CoroutineScope) : Uploader(scope) {
    override val singularName: String = AppUtils.getString(R.string.ride_l)
    override val pluralName: String = AppUtils.getString(R.string.rides_l)
    override val uploadKey = "troute-$localId"

    private fun uploadTrip(info: TrouteUploadInfo) {
        val key = AppUtils.getString(R.string.pref_replace_elevations_key)
        // Elevation replacement defaults to on when the preference has never been set.
        val replaceElevations = AppUtils.getBooleanPref(key, true)

        val request = TripSaveRequest(localId, info, replaceElevations)
        request.body.listener = {
            progress.postValue(it)
        }

        if (!prepareRequest(request)) return

        request.doWork()

        if (request.isHttpOk) {
            // Once the server has accepted the trip, the local track points and events are
            // removed.
            TrackPointStore.deletePoints(localId)
            EventDao.deleteEventsForTrip(localId)
            request.remoteTripId?.let {
                PhotoStore.setRemoteTrip(localId, it)
            } ?: Logger2.warn("uploadTrip: no remote id for uploaded troute with local id ${localId}")
            PhotoStore.markTripUnsynced(localId)
            // Only trips whose body reports a distance above zero are published as FIT output.
            if (request.body.lastDist > 0) {
                FitPublisher.getInstance().publish(request)
            }
            // mark metadata updated flags as not updated after a save
            info.meta.clearUpdatedFields()
            setResult(TrouteSuccess(request.trip, request.isAutoSave))
        } else if (request.responseCode == 400) {
            // A 400 for a trip with no points is settled by deleting the local troute and failing
            // as Unrecoverable.
            if (request.body.pointCount == 0) {
                Logger2.debug("onRequestError: Removing empty local trip after failed upload (lid: ${request.localId})")
                TrouteDao.delete(request.localId)
                setResult(Result.Failure(Result.Failure.Type.Unrecoverable, "trip has no points"))
            } else if (request.remoteTripId != null) {
                TrouteDao.updateRemoteId(request.localId, null)
                scheduleRestart()
            } else {
                TrouteDao.setStatus(request.localId, TrouteStatus.UploadError)
                scheduleRestart()
            }
        } else if (request.responseCode == 404 && request.remoteTripId != null) {
            TrouteDao.updateRemoteId(request.localId, null)
            scheduleRestart()
        } else {
            // Every other failure is Recoverable; e.g. a 500 with no error message becomes "Failed
            // with status 500".
            val error = request.error ?: "Failed with status ${request.responseCode}"
            setResult(Result.Failure(Result.Failure.Type.Recoverable, error))
        }
    }

    override fun doUpload() {
        // A result may already exist, for instance a Cancelled one set by cancel before the job
        // ran; the upload is then skipped.
        if (resultData.value != null) {
            Logger2.warn("handle: already have a result, bailing")
            return
        }

        val info = TrouteUploadInfo.loadFromDB(localId)
        if (info == null) {
            Logger2.warn("handle: No local troute with id $localId")
            setResult(Result.Failure(Result.Failure.Type.Unrecoverable))
        } else {
            uploadTrip(info)
        }
    }

    override fun toString(): String {
        return super.toString() + " localId: $localId"
    }

    /**
     * Success carrying the saved troute and the request's auto-save flag.
     */
    class TrouteSuccess(val troute: Troute?, val synced: Boolean) : Result.Success()
}
