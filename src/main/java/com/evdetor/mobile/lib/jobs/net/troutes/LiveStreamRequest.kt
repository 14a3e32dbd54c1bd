/*
 * Sends a live progress update for a ride in progress to the current user's live endpoint and
 * records what the server sends back. doWork first checks that the trip's local status is still
 * Current, then holds a single-permit semaphore shared by all instances while the inherited
 * request runs. This object is handed to RideRequestBody as its content wrapper, and writeHeader
 * supplies the live fields. After the run, doWork copies lastPointRead from the body.
 * onResultParsed stores any remote trip id the server returns, both in the database and on
 * rideInfo.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import android.os.Build
import android.telephony.ServiceState
import android.telephony.SignalStrength
import androidx.annotation.Keep
import app.database.TrouteDao
import app.jobs.net.JsonRequest
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.bind.util.ISO8601Utils
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.OtherRider
import com.evdetor.mobile.lib.model.RideInfo
import com.evdetor.mobile.lib.model.api.serializers.RideRequestBody
import com.evdetor.mobile.lib.model.api.serializers.RideRequestBody.RideRequestBodyContentWrapper
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import java.util.Date
import java.util.Locale
import java.util.concurrent.Semaphore

class LiveStreamRequest(private val rideInfo: RideInfo,
                        private val requestSource: String?,
                        private val updateInterval: Int,
                        private val battery: Float?,
                        private val signalStrength: SignalStrength?,
                        private val serviceState: ServiceState?,
                        private val distanceAlong: Double?,
                        private val remainingTime: Double?,
                        private val totalTime: Double?): JsonRequest<LiveStreamRequest.Response>(), RideRequestBody.RideRequestBodyContentWrapper {
    companion object {
        /**
         * Shared by every instance. tryAcquire in doWork lets only one live update run at a time,
         * and any concurrent call ends with an error instead of waiting.
         */
        private val REQUEST_LOCK = Semaphore(1)
    }

    @Keep
    @Suppress("MemberVisibilityCanBePrivate")
    class TripIdContainer(
        @SerializedName("id") val id: TrouteRemoteId,
        @SerializedName("privacy_code") var privacyCode: String? = null
    )

    @Keep
    class Response(
        @SerializedName("trip") var trip: TripIdContainer? = null,
        @SerializedName("riders") var otherRiders: List<OtherRider>? = null,
        @SerializedName("stop_recording") val stopRecording: Boolean? = null,
        @SerializedName("break_ride") val breakRide: Boolean? = null
    )

    private var lastPointRead: String? = null

    /**
     * Lazy, so the body that is posted is the same instance that doWork later reads lastPointRead
     * from.
     */
    private val body by lazy { RideRequestBody(rideInfo.tripId, requestSource, false, this) }

    override fun getEndpoint(): RequestMethod.PostMethod =
        RequestMethod.PostMethod(body)

    override fun getPath(): String =
        String.format("/users/%1\$s/live.json", Account.get().id)


    override fun doWork() {
        // Once the trip has left Current, for example after it was finalized, no more live data is
        // sent for it.
        if (TrouteDao.getStatus(rideInfo.tripId) != TrouteStatus.Current) {
            error = "Trip ${rideInfo.tripId} already finalized. Will not livelog"
            return
        }

        if (REQUEST_LOCK.tryAcquire()) {
            super.doWork()

            // Copied after the request, so getLastPointRead reflects how far this particular send
            // read.
            lastPointRead = body.lastPointRead

            REQUEST_LOCK.release()
        } else {
            error = "Skipped LiveLog, one already in progress"
        }
    }


    override fun onResultParsed() {
        result?.let { response ->
            response.trip?.id?.let { newRemoteId ->
                rideInfo.remoteTripId.let { oldRemoteId ->
                    if (oldRemoteId == null || oldRemoteId != newRemoteId) {
                        TrouteDao.updateRemoteId(rideInfo.tripId, newRemoteId)
                    }
                }
                rideInfo.remoteTripId = newRemoteId
            }
        }
    }

    override fun writeHeader(w: JsonWriter) {
        // On the first update remoteTripId can still be null, and JsonWriter then writes trip_id
        // as JSON null until onResultParsed has stored the server's id.
        w.name("trip_id").value(rideInfo.remoteTripId?.value)
        w.name("update_interval").value(updateInterval)

        // Asset fields are written only while navigating a local troute that the DAO can still
        // find.
        rideInfo.navigationLId?.let { localId ->
            TrouteDao.findById(localId)?.let { troute ->
                w.name("asset_type").value(troute.type.toString().lowercase(Locale.US))
                w.name("asset_id").value(troute.id?.value)
            }
        }

        battery?.let { w.name("battery").value(it) }

        signalStrength?.let { sig ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the platform gives a ready-made 0–4 level.
                w.name("signal").value(sig.level)
            } else {
                if (sig.isGsm) {
                    val gsmSignalStrength = sig.gsmSignalStrength
                    // Maps GSM ASU onto the same 0–4 scale. 99 (unknown) or 2 and below give 0,
                    // 3–4 give 1, 5–7 give 2, 8–11 give 3, and 12 or more give 4; for example, 10
                    // gives 3. Non-GSM signals on older APIs write no signal field.
                    w.name("signal").value((when { gsmSignalStrength > 2 && gsmSignalStrength != 99 -> when { gsmSignalStrength >= 12 -> 4; gsmSignalStrength >= 8 -> 3; gsmSignalStrength >= 5 -> 2; else -> 1 }; else -> 0 }).toLong())
                }
            }
        }

        serviceState?.let { serv ->
            w.name("service").value(serv.operatorAlphaLong)
            w.name("roaming").value(serv.roaming)
        }

        distanceAlong?.let { w.name("distance_along").value(it) }

        remainingTime?.let { time ->
            w.name("eta").value(ISO8601Utils.format(Date().plusSeconds(time)))
            w.name("time_remaining").value(time.toInt())
            // These fields are written only when remainingTime is present, and a missing totalTime
            // is sent as 0.
            w.name("time_total").value((totalTime ?: 0.0).toInt())
        }

        // Falls back to visibility 0 when the DAO has no value for this trip.
        w.name("visibility").value(TrouteDao.getVisibilityOrDefault(rideInfo.tripId, 0))
    }

    // RideRequestBodyContentWrapper implementation
    override val circumference: Double
        get() = super<RideRequestBodyContentWrapper>.circumference

    override fun writeFooter(writer: JsonWriter) {
        super<RideRequestBodyContentWrapper>.writeFooter(writer)
    }

    fun getLastPointRead(): String? {
        return lastPointRead
    }

    fun getOtherRiders(): List<OtherRider> {
        // Returns an empty list before a result exists or when the server omits riders.
        return result?.otherRiders ?: listOf()
    }

    fun getRemoteTripId(): TrouteRemoteId? {
        return rideInfo.remoteTripId
    }

    fun getTripId(): TrouteLocalId {
        return rideInfo.tripId
    }

}
