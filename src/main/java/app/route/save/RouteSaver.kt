/*
 * Saves a route editor's contents as a local troute record. It picks or creates a record, writes
 * the route as gzipped JSON to that record's cache file, reloads the troute offline through
 * TrouteLoad, then attaches the editor's photos. A navigation save always creates a new record and
 * marks it Current. It then deletes every other route id and the local navigation file. A normal
 * save may reuse an existing local route record and is marked AwaitingUpload. Any exception after
 * the record is prepared triggers PendingRoute.rollback with the photo ids inserted so far.
 */
package app.route.save

import android.net.Uri
import app.cache.troute.TrouteCacheFiles
import app.database.PhotoStore
import app.database.TrouteDao
import logging.Logger2
import app.planner.persist.RouteJsonExport
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.LocalPhoto
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.maps.planner.models.RouteEditor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.util.Date
import java.util.zip.GZIPOutputStream

/**
 * Each listed id except the kept one loses its row and its cache files, which are found through a
 * stub LocalRoute troute holding only that local id. A null id list skips straight to removing the
 * navigation file.
 */
private fun removeEphemeralRoutes(id: TrouteLocalId) {
    TrouteDao.allRouteIds?.filter { it != id }?.forEach {
        Logger2.log("handle: Removing old ephemeral nav route $it")
        TrouteDao.delete(it)
        TrouteCacheFiles.deleteCacheFiles(
            Troute(
                id = null,
                type = Troute.Type.LocalRoute,
                lId = it
            )
        )
    }
    val lf = TrouteCacheFiles.localNavigationFile()
    if (lf.exists()) {
        lf.delete()
    }
}

private fun RouteEditor.prepareRouteRecord(forNav: Boolean): PendingRoute? {
    val remoteId = id?.let { TrouteRemoteId.make(it) }
    val lId = localId
    val localId = lId?.let { TrouteLocalId.make(it) }

    Logger2.log("saveRoute: forNav: $forNav remote: $remoteId local: $localId")

    // Try to reuse an existing local troute
    val maybeExistingId = if (!forNav) localId else null
    if (maybeExistingId != null) {
        val existing = TrouteDao.findById(maybeExistingId)
            ?.let { if (it.isRoute && it.isLocal) it else null }
        if (existing != null) {
            Logger2.log("saveRoute: using existing: $existing")
            return PendingRoute(maybeExistingId, existing, true)
        }
    }

    // Create a new troute record
    val troute = Troute(type = Troute.Type.LocalRoute, createdAt = Date(), id = remoteId)
    Logger2.log("saveRoute: using new: $troute")
    // The new record keeps the editor's remote id, if any. A null upsert result makes saveRoute
    // return null before anything is written.
    val lid = TrouteDao.upsert(troute)
    return if (lid != null) {
        PendingRoute(lid, troute, false)
    } else {
        Logger2.warn("saveRoute: Upsert failed")
        null
    }
}

/**
 * Reloads the troute from the exported file offline and stores it locally.
 */
private fun reloadRoute(troute: Troute, localId: TrouteLocalId, forNav: Boolean): TrouteLocalId {
    val loadJob = TrouteLoad(troute)
    loadJob.setOffline(true)
    loadJob.doWork()

    val loadError = loadJob.error
    if (loadError != null) {
        throw RuntimeException("Failed to reload troute: $loadError")
    }

    // If the load yields no troute, the prepared object is saved instead. Either way it becomes a
    // LocalRoute owned by the current account.
    val routeToSave = loadJob.response?.troute?.troute ?: troute
    routeToSave.lId = localId
    routeToSave.type = Troute.Type.LocalRoute
    routeToSave.userId = Account.get().id
    val status = if (forNav) TrouteStatus.Current else TrouteStatus.AwaitingUpload

    routeToSave.maybeMarkTilesNeedRefresh()
    // The stored id may differ from the prepared one, as the log shows, and photos are linked to
    // this returned id.
    val newId = TrouteDao.upsertWithStatus(routeToSave, status)
    if (newId == null) {
        throw RuntimeException("Failed to upsert reloaded troute $routeToSave")
    } else {
        Logger2.log("Saved route locally to localId ${newId.value} (was ${localId.value})")
        return newId
    }
}

fun RouteEditor.saveRoute(forNav: Boolean): TrouteLocalId? {
    val pendingRoute = prepareRouteRecord(forNav) ?: return null
    val troute = pendingRoute.troute
    val tLId = pendingRoute.lId

    // Only photos saved during this attempt are listed, so rollback deletes just those.
    val insertedPhotos: MutableList<Long> = ArrayList(photos?.size ?: 0)
    try {
        writeEditorRoute(this, pendingRoute.file)
        val localId = reloadRoute(troute, tLId, forNav)
        photos?.let { insertPhotos(it, localId, insertedPhotos) }
        if (forNav) {
            removeEphemeralRoutes(localId)
        }
        return localId
    } catch (e: Exception) {
        Logger2.error(e, "saveRoute")
        pendingRoute.rollback(insertedPhotos)
        return null
    }
}

private fun insertPhotos(
    photos: List<String>,
    localTrouteId: TrouteLocalId,
    insertedPhotos: MutableList<Long>
) {
    photos.forEach {
        val lp = LocalPhoto(Uri.parse(it))
        lp.local_troute_id = localTrouteId
        lp.parent_type = Troute.Type.Route.typeName
        lp.status = LocalPhoto.PhotoStatus.UNSYNCED
        val segment = PhotoStore.savePhoto(lp)?.lastPathSegment
        if (segment != null) {
            // The saved photo's URI ends in its row id. A non-numeric segment throws
            // NumberFormatException here, which makes saveRoute roll back.
            insertedPhotos.add(segment.toLong())
        } else {
            Logger2.warn("insertPhotos: upsert failed for $it")
        }
    }
}

@Throws(IOException::class)
private fun writeEditorRoute(editor: RouteEditor, file: File) {
    // Convert editor to troute wire format
    Logger2.log("writeEditorRoute: $file")
    // Creates the parent directory so that opening the output stream does not fail on a missing
    // folder.
    file.parent?.let { File(it).mkdirs() }

    // Closing the writer finishes the gzip stream. RouteUploadJob later decompresses this same
    // file.
    val winStream = GZIPOutputStream(FileOutputStream(file))
    val charset = Charset.forName("UTF8")
    val writer = OutputStreamWriter(winStream, charset)
    writer.use {
        val jw = JsonWriter(it)
        try {
            RouteJsonExport.writeRoute(editor, jw, null)
        } catch (e: Exception) {
        } finally {
            jw.close()
        }
    }
}
