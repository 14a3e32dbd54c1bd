/*
 * Pulls one page of troute changes since a point, at most 100 per call and optionally after a last
 * id. It applies created or updated troutes to the local store and removes or flags deleted ones.
 * While parsing it records whether anything changed, the last applied remote id, and whether more
 * pages remain. Subclasses choose the troute type that finalizing and lookups use.
 */
package com.evdetor.mobile.lib.jobs.net.sync

import androidx.annotation.Keep
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import app.database.TrouteDao
import app.cache.troute.TrouteCacheFiles
import java.io.InputStreamReader
import app.jobs.net.ParsedRequest

abstract class TrouteSyncRequest(
    private val since: String?,
    private val last: String?,
    private val userId: String
): ParsedRequest() {
    private var lastResponse: Response? = null
    val isChanged
        get() = changed
    var lastRemoteId: String? = null
        protected set

    private var changed = false

    override fun doWork() {
        // since must be set before doWork, or the !! throws.
        addHeader("since", since!!)
        addHeader("limit", "100")
        last?.let { addHeader("last", it) }
        super.doWork()
    }

    override fun parseReader(isr: InputStreamReader) {
        // If the reader yields no document, nothing is stored and hasMore and getBatchSize keep
        // their earlier values.
        RWGson.gson.fromJson(isr, Response::class.java)?.let {
            lastResponse = it
            // This overwrites error with the response's value even when that value is null.
            error = it.error

            it.createdUpdated?.forEach { troute ->
                troute.userId = userId
                applyRemoteTroute(troute)
            }
            it.deleted?.let { del ->
                deleteRemoteTroutes(del.mapNotNull { TrouteRemoteId.make(it) })
            }
        }
    }

    protected fun applyRemoteTroute(troute: Troute) {
        // Cache files are cleared and changed is set only when finalizeRemoteRead reports true.
        if (troute.finalizeRemoteRead(newType = trouteType, addToDB = true)) {
            TrouteCacheFiles.deleteCacheFiles(troute)
            changed = true
        }
        // This is updated for every applied troute, changed or not, so it holds the id of the last
        // one in the response.
        lastRemoteId = troute.id?.value
    }

    protected fun deleteRemoteTroutes(del: List<TrouteRemoteId>) {
        del.asSequence()
            .mapNotNull { TrouteDao.findByRemoteId(it, trouteType) }
            .forEach {
                if (it.markedForDownload) {
                    TrouteCacheFiles.deleteCacheFiles(it)
                }

                // Troutes with kept maps are flagged and upserted rather than deleted, and only
                // this branch sets changed.
                if (it.keepMapsOnDevice) {
                    it.setFlag(Troute.Flag.NeedsDeletion, true)
                    it.setFlag(Troute.Flag.NeedsTileCleaning, true)
                    TrouteDao.upsert(it)
                    changed = true
                } else {
                    it.lId?.let { lId -> TrouteDao.delete(lId) }
                }
            }
    }

    open fun hasMore(): Boolean {
        // False before any response is parsed or when more is absent.
        return lastResponse?.more ?: false
    }

    open fun getBatchSize(): Int {
        return lastResponse?.size ?: 0
    }

    protected abstract val trouteType: Troute.Type

    @Keep
    class Response(
        val deleted: List<String>?,
        val createdUpdated: List<Troute>?,
        val more: Boolean?,
        val size: Int?,
        val error: String?
    ) {
        /**
         * No-arg constructor so Gson can create the object with all fields null.
         */
        constructor() : this(null, null, null, null, null)
    }
}
