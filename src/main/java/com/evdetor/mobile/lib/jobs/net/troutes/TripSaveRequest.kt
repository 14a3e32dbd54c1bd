/*
 * Uploads a recorded trip. It POSTs to /trips.json when there is no remote id and PUTs to
 * /trips/<id>.json when there is one. writeHeader opens a "trip" object and fills it from
 * uploadInfo plus any logged events. writeFooter closes that object, marks the metadata readonly
 * and appends it as a sibling. onResultParsed, on success only, saves the remote id, the Synced
 * status and the returned trip locally, then makes the metadata writable again.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import androidx.annotation.Keep
import app.database.EventDao
import app.database.TrackPointStore
import app.database.TrouteDao
import app.jobs.net.JsonRequest
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.api.serializers.RideRequestBody
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.evdetor.mobile.lib.model.troutes.TrouteUploadInfo

class TripSaveRequest(
    val localId: TrouteLocalId,
    val uploadInfo: TrouteUploadInfo,
    private val badElevations: Boolean
) : JsonRequest<TripSaveRequest.Response>(), RideRequestBody.RideRequestBodyContentWrapper {

    @Keep
    class Response {
        val trip = Troute()
    }

    private val metadata = uploadInfo.meta

    val body by lazy {
        // Computed once on first use, so the wheel data check and the body are shared by
        // getEndpoint and the upload.
        val hasWheelrData = TrackPointStore.hasWheelrData(localId)
        RideRequestBody(localId, null, hasWheelrData, this)
    }

    override fun onResultParsed() {
        result?.trip?.takeIf { hasNoError() }?.let { t ->
            t.type = Troute.Type.Trip

            // remoteTripId reads the parsed result first, so at this point it is the id the server
            // returned, falling back to uploadInfo.remoteId.
            TrouteDao.updateRemoteId(localId, remoteTripId)
            TrouteDao.setStatus(localId, TrouteStatus.Synced)
            TrouteDao.upsert(t)

            // The metadata is unlocked only after a successful save. After a failed upload it
            // stays readonly.
            metadata.readonly = false
        }
    }

    override fun getEndpoint(): RequestMethod =
        if (uploadInfo.remoteId != null) RequestMethod.PutMethod(body)
        else RequestMethod.PostMethod(body)

    override fun getPath(): String =
        uploadInfo.remoteId?.let { String.format("/trips/%1\$s.json", it) } ?: "/trips.json"

    override val circumference: Double
        get() = uploadInfo.circumference

    override fun writeFooter(writer: JsonWriter) {
        // Closes the "trip" object opened in writeHeader, so metadata ends up beside trip rather
        // than inside it.
        writer.endObject()

        // The metadata is locked and its updated-field tracking is cleared before its raw JSON is
        // written.
        metadata.readonly = true
        metadata.clearUpdatedFields()

        writer.name("metadata").jsonValue(metadata.rawJson)
    }

    override fun writeHeader(writer: JsonWriter) {
        writer.name("trip")
        writer.beginObject()
        uploadInfo.remoteId?.let { writer.name("id").value(it.value) }
        // Visibility is always sent, while description, name and gear_id are sent only when
        // non-null.
        writer.name("visibility").value(uploadInfo.visibility.newOrOld)
        uploadInfo.description.newOrOld?.let { writer.name("description").value(it) }
        uploadInfo.name.newOrOld?.let { writer.name("name").value(it) }
        uploadInfo.gearId.newOrOld?.let { writer.name("gear_id").value(it) }

        if (badElevations) {
            writer.name("bad_elevations").value(true)
        }

        writer.name("is_gps").value(true)

        // Events are embedded as raw JSON, and only when the stored string is non-empty.
        EventDao.getEventsJson(localId)?.takeIf { it.length > 0 }?.let {
            writer.name("logging_events").jsonValue(it)
        }
    }

    val remoteTripId: TrouteRemoteId?
        get() = result?.let { r -> r.trip?.id } ?: uploadInfo.remoteId

    val trip: Troute?
        get() = result?.trip

    val isAutoSave: Boolean
        get() = uploadInfo.isAutoSave
}
