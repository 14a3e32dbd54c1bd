/*
 * Loads one troute, a trip or a route, as a TrouteResponse, either built on the device from stored
 * track points or fetched through the cached V3 request. doWork first tries the local build for
 * local or unsynced trips, then runs the normal request, and on error runs it once more against
 * the file from TrouteCacheFiles.fileFor(troute, true). onResponseParsed copies course-point,
 * permission and extras data into the combined troute and its full data, or sets error when the
 * response carries no troute.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import app.cache.troute.TrouteCacheFiles
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.jobs.RideStatsCalculator
import com.evdetor.mobile.lib.model.api.TrouteResponse
import com.evdetor.mobile.lib.model.misc.CombinedTroute
import com.evdetor.mobile.lib.model.tracks.Metrics
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import app.database.TrackPointStore
import app.database.TrouteDao
import logging.Logger2
import app.jobs.net.V3Request
import app.resources2.AppUtils
import nl.snp.mobile.R.string as StringIds
import java.io.File

open class TrouteLoad(private val troute: Troute) : V3Request<TrouteResponse>() {
    /**
     * Null until the retry in doWork sets it, after which getCacheFile returns this file instead
     * of the default one.
     */
    private var cachedFile: File? = null

    override fun getPath(): String = "/" + troute.path + ".json"

    override fun getCacheFile(): File = cachedFile ?: TrouteCacheFiles.fileFor(troute)

    override fun isCacheEnabled(): Boolean = true

    override fun isStreamingDisabled(): Boolean = troute.isLocal

    /**
     * Returns null when TrouteDao has no troute for the id or no plain track points are stored, so
     * that doWork goes on to the request.
     */
    private fun buildResponse(id: TrouteLocalId): TrouteResponse? {
        val troute = TrouteDao.findById(id) ?: return null

        if (!TrackPointStore.hasPlainPoints(id)) return null

        val rideStats = RideStatsCalculator(id, troute.wheelCircumference, false)
        rideStats.doWork()
        val stats = rideStats.troute?.also { full ->
            full.track.buildFromStubs()
            full.metrics = Metrics(rideStats)
        }
        // If RideStatsCalculator produces no full troute, an empty TrouteFull is paired with the
        // troute.
        val combined = CombinedTroute(troute, stats ?: TrouteFull())
        // Routes fill the second constructor argument and all other types fill the first.
        return when {
            troute.type.isRoute -> TrouteResponse(null, combined)
            else -> TrouteResponse(combined, null)
        }
    }

    override fun doWork() {
        Logger2.debug("handle: $troute")

        addHeader("extras", "trsp")
        val privacyCode = troute.privacyCode
        if (privacyCode != null) {
            addHeader("privacy_code", privacyCode)
        }

        if (troute.isLocal) {
            isOffline = true
        }

        // Only trips with a local id get the local build, while routes, and trips whose build
        // returns null, continue to super.doWork().
        if (troute.isLocal || troute.status != TrouteStatus.Synced) {
            troute.lId?.takeIf { troute.isTrip }?.let { tripId ->
                buildResponse(tripId)?.let { response ->
                    this.response = response
                    // Returning here skips super.doWork() and the retry entirely.
                    return
                }
            }
        }

        super.doWork()

        // On failure, retry once against the V2 cache file
        if (!error.isNullOrBlank()) {
            Logger2.debug("handle: Falling back on V2 cache for $troute due to error: $error")

            cachedFile = TrouteCacheFiles.fileFor(troute, true)
            super.doWork()

            if (response != null) {
                // A successful second attempt clears the first attempt's error so that callers see
                // success.
                error = null
            }
        }
    }

    /**
     * With PREF_TRSP_FIXTURES on, a bundled resource id is returned, one for the Route type and
     * another for every other type; otherwise null.
     */
    override fun getRawResId(): Int? = when {
            AppUtils.getBooleanPref("PREF_TRSP_FIXTURES", false) -> {
                if (troute.type == Troute.Type.Route) StringIds.route_ambassador else StringIds.ride_medium
            }
            else -> null
        }

    override fun onResponseParsed() {
        super.onResponseParsed()

        response?.also { response ->
            response.troute?.also { combined ->
                val trouteTarget = combined.troute
                val fullTarget = combined.full

                // hasCoursePoints is only raised here and is never cleared by this method.
                if (!fullTarget.cues.isEmpty()) {
                    trouteTarget.hasCoursePoints = true
                }

                val navigationPermission = response.permissions?.get("navigate")
                // Only an explicit true for "navigate" counts, so a missing or false value passes
                // false, while finalizeRemoteRead below receives the raw nullable value.
                fullTarget.consumptionComplete(troute, navigationPermission == true)

                response.extras?.also { extras ->
                    trouteTarget.loadExtras(extras)
                    fullTarget.loadExtras(extras)
                }

                trouteTarget.finalizeRemoteRead(response.type, false, navigationPermission)

                fullTarget.id = trouteTarget.path
            } ?: run {
                error = "No troute data in response"
                Logger2.debug("postprocess: $error")
            }
        }
    }

    companion object
}
