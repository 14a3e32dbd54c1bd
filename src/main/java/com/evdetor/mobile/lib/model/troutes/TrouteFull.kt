/*
 * Holds a troute's full detail (track, cues, points of interest and metrics) as mapped by Gson,
 * and mirrors its points of interest in a cache file. consumptionComplete fills in an estimated
 * time when the track has points, or else fits the track bounds to the cues and POIs. addPoi and
 * removePoi build a new list and hand it to savePOIs, and loadPOICache reads that saved file back.
 */
package com.evdetor.mobile.lib.model.troutes

import androidx.annotation.Keep

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.api.ApiExtras
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.Metrics
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.Track

import app.cache.troute.TrouteCacheFiles

import logging.Logger2

import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

class TrouteFull(
    @SerializedName("track") var track: Track,
    @SerializedName("cues") var cues: List<Cue> = listOf(),
    @SerializedName("points_of_interest") var pois: List<POI> = listOf(),
    @SerializedName("poi_ids") var poiIds : List<String>? = null,

    @SerializedName("metrics") var metrics: Metrics = Metrics(),
    @SerializedName("id") var id: String = "-1"
) {

    constructor() : this(Track(0).apply { build() })

    constructor(track: Track, pois: List<POI>) : this(track, listOf(), pois)

    fun consumptionComplete(troute: Troute, allowRecalculateTimeEstimate: Boolean = false) {
        val user = Account.get()

        if (track.hasPoints()) {
            // Grade segments are used only when the caller allows recalculation or the troute
            // reports that it can estimate time.
            val segments = track.gradeSegments.takeIf { allowRecalculateTimeEstimate || troute.canEstimateTime }

            if (segments != null) {
                // A missing user summary or a null estimate leaves the current estimated time
                // unchanged.
                user.userSummary
                        ?.estimate(segments)
                        ?.let { metrics.estimatedTime = it }
            }

        } else if ((cues.isNotEmpty() || pois.isNotEmpty())) {
            track.replaceBounds(cues, pois)
        }
    }

    fun addPoi(poi: POI, localId: TrouteLocalId): Boolean {
        val newPois = mutableListOf<POI>()
        var found = false

        for (p in pois) {
            // An equal POI is replaced in place by the argument, keeping list order; if none is
            // equal, the POI is appended at the end.
            if (p == poi) {
                found = true
                newPois += poi
            } else newPois += p
        }

        if (!found) newPois += poi

        return savePOIs(newPois, localId)
    }

    fun removePoi(poi: POI, localId: TrouteLocalId): Boolean {
        // minus drops only the first element equal to poi.
        val newPois = pois.minus(poi)
        return savePOIs(newPois, localId)
    }

    private fun savePOIs(pois: List<POI>, id: TrouteLocalId): Boolean {
        val cacheFile = TrouteCacheFiles.extrasFile(Troute.Type.Trip, id)
        val temp = File(cacheFile.absolutePath + ".tmp")

        temp.parentFile?.mkdirs()

        try {
            val cache = POICache(pois)
            FileWriter(temp).use { w -> RWGson.gson.toJson(cache, w) }

            // Writing to a .tmp file first and then renaming keeps a partly written file from
            // taking the cache file's place.
            temp.renameTo(cacheFile)

            // The in-memory list changes only after the write went through, so a failed save
            // leaves pois as it was.
            this.pois = pois

            return true
        } catch (e: IOException) {
            Logger2.error(e, "saveLocal")
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        return false
    }

    fun loadExtras(extras: ApiExtras) {
        // If poiIds is null, pois is left alone; ids with no matching extra are dropped.
        poiIds?.let { ids ->
            pois = ids.mapNotNull { extras.get<POI>(POI::class.java, it) }.toList()
        }
    }

    companion object {
        fun loadPOICache(localId: TrouteLocalId): List<POI> {
            try {
                val cacheFile = TrouteCacheFiles.extrasFile(Troute.Type.Trip, localId)

                // A missing or empty file yields an empty list without being opened.
                if (!cacheFile.exists() || cacheFile.length() <= 0)
                    return emptyList()

                val cache = FileReader(cacheFile).use { RWGson.gson.fromJson(it, POICache::class.java) }

                // fromJson can return null, which is also turned into an empty list.
                return cache?.pois ?: emptyList()
            } catch (e: IOException) {
                Logger2.error(e, "loadLocal")
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            return emptyList()
        }
    }

    @Keep private class POICache(@SerializedName("points_of_interest") var pois: List<POI>)
}
