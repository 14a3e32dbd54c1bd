package app.database

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.BaseColumns
import app.cursor.SafeCursor
import logging.Logger2
import app.provider.PhotosContract
import com.evdetor.mobile.lib.model.LocalPhoto
import com.evdetor.mobile.lib.model.misc.map
import com.evdetor.mobile.lib.model.misc.mapFirstOrNull
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId

/**
 * Singleton data-access object for the photos content URI. Statuses are stored as enum ordinals,
 * so reordering LocalPhoto.PhotoStatus would change what existing rows mean. Most reads and writes
 * go through the private query and updateWhere helpers near the end.
 */
object PhotoStore : BaseResolverDao() {
    /**
     * Full projection, which findById, the status lookups, listForTrip and findByRemoteIds map
     * into LocalPhoto.
     */
    private val projPhoto = arrayOf(
        BaseColumns._ID, "uri", "annotation", "latitude", "longitude", "remote_id", "status",
        "remote_p_id", "taken_at", "parent_type", "routes_id"
    )
    /**
     * Reduced projection, used by queryTripSummaries and listUrisForTrip.
     */
    private val projSummary = arrayOf(BaseColumns._ID, "uri", "annotation", "status")
    /**
     * Used where only the number of matching rows matters.
     */
    private val projId = arrayOf(BaseColumns._ID)

    @JvmStatic
    fun savePhoto(lp: LocalPhoto): Uri? {
        val cv = ContentValues(9)

        cv.put("uri", lp.uri.toString())
        cv.put("status", lp.status.ordinal)
        // A photo without a parent type is stored as a "trip" child.
        cv.put("parent_type", lp.parent_type ?: "trip")
        lp.local_troute_id?.let { cv.put("routes_id", it.value) }
        // parent_id is written into the remote_id column.
        lp.parent_id?.let { cv.put("remote_id", it) }
        lp.taken_at?.let { cv.put("taken_at", it) }
        // 200.0 marks a missing coordinate
        lp.latitude.takeIf { it != 200.0 }?.let { cv.put("latitude", it) }
        lp.longitude.takeIf { it != 200.0 }?.let { cv.put("longitude", it) }

        // With an id, the existing row is updated and a URI built from contentUri plus that id is
        // returned; the update count is not inspected. Without an id, insert's result (the new
        // row's URI, or null) is returned.
        return lp.id?.let {
            update(PhotosContract.contentUri, cv, "${BaseColumns._ID} = ?", arrayOf(it))
            Uri.parse("${PhotosContract.contentUri}/$it")
        } ?: insert(PhotosContract.contentUri, cv)
    }

    @JvmStatic
    fun existsPhoto(lp: LocalPhoto): Boolean {
        // Without taken_at, only the uri is matched. With it, a row sharing either the uri or the
        // same taken_at counts as existing.
        val shortcut = lp.taken_at == null

        val cursor = if (shortcut) query(projId, "uri = ?", lp.uri.toString())
        else query(
            projId,
            "uri = ? OR taken_at = ?",
            lp.uri.toString(), lp.taken_at.toString()
        )
        // A null cursor is reported as not existing.
        return cursor?.use { it.count > 0 } ?: false
    }

    @JvmStatic
    fun findById(photoId: String) = query(
        projPhoto,
        "${BaseColumns._ID} = ?",
        photoId
    )?.use { it.mapFirstOrNull(::LocalPhoto) }

    /**
     * The caller owns the returned cursor and must close it.
     */
    fun queryAll(): SafeCursor? = query(projPhoto, null, sortOrder = "taken_at DESC")

    fun findFirstByStatus(status: LocalPhoto.PhotoStatus): LocalPhoto? = queryByStatus(status)?.use { it.mapFirstOrNull(::LocalPhoto) }
    /**
     * A null cursor counts as zero.
     */
    fun countByStatus(status: LocalPhoto.PhotoStatus): Int = queryByStatus(status)?.use { it.count } ?: 0

    /**
     * Returns UNSYNCED and LIVELOGGED photos of the trip, plus POTENTIAL ones when
     * includePotential is set, newest taken_at first. Returns an empty list if the query yields no
     * cursor.
     */
    fun listForTrip(tripId: TrouteLocalId, includePotential: Boolean): List<LocalPhoto> = queryByTrip(tripId, projPhoto, includePotential)
        ?.use { it.map(::LocalPhoto) }
        .orEmpty()

    /**
     * Same trip filter as listForTrip, but the caller receives and must close the raw cursor.
     */
    @JvmStatic
    fun queryTripSummaries(tripId: TrouteLocalId, includePotential: Boolean): SafeCursor? = queryByTrip(
        tripId,
        projSummary,
        includePotential
    )

    fun countForTrip(tripId: TrouteLocalId, includePotential: Boolean): Int = queryByTrip(tripId, projId, includePotential)
        ?.use { it.count } ?: 0

    /**
     * Matches one exact status, newest row id first. The uri column index is resolved once before
     * mapping the rows.
     */
    fun listUrisForTrip(tripId: TrouteLocalId, status: LocalPhoto.PhotoStatus): List<String> = query(
        projSummary,
        "routes_id = ? AND status = ?",
        tripId.value, status.ordinal.toString(),
        sortOrder = "${BaseColumns._ID} DESC"
    )?.use { cur ->
        val idx = cur.getColumnIndex("uri")
        cur.map { it.getString(idx) }
    }
        .orEmpty()

    /**
     * Returns null both when nothing matches and when queryByRemoteIds decides not to query at
     * all.
     */
    fun findByRemoteIds(remoteIds: List<TrouteRemoteId>?, excludeIds: Boolean): LocalPhoto? =
        queryByRemoteIds(
            remoteIds,
            excludeIds,
            projPhoto
        )?.use { it.mapFirstOrNull(::LocalPhoto) }

    fun countByRemoteIds(remoteIds: List<TrouteRemoteId>?, excludeIds: Boolean): Int =
        queryByRemoteIds(remoteIds, excludeIds, projId)?.use { it.count } ?: 0

    @JvmStatic
    fun deletePhotos(photos: List<Long>) {
        if (photos.isNotEmpty()) {
            // Deletes in batches of at most 20 ids per statement. For example, 45 ids produce
            // three deletes of 20, 20 and 5 rows.
            photos.chunked(20).forEach { chunk ->
                delete(
                    PhotosContract.contentUri,
                    "${BaseColumns._ID} IN  (${placeholders(chunk.size)})",
                    chunk.map(Long::toString).toTypedArray()
                )
            }
        }
    }

    /**
     * Moves the trip's LIVELOGGED photos to UNSYNCED and returns the number of rows changed.
     */
    fun markTripUnsynced(tripId: TrouteLocalId): Int = updateWhere(
        "routes_id = ? AND status = ?",
        arrayOf(tripId.value, LocalPhoto.PhotoStatus.LIVELOGGED.ordinal.toString())
    ) {
        it.put("status", LocalPhoto.PhotoStatus.UNSYNCED.ordinal.toString())
    }

    /**
     * Only rows of the trip that have no remote_id yet receive one; rows that are already linked
     * are left as they are.
     */
    fun linkTrip(tripId: TrouteLocalId, remoteTripId: TrouteRemoteId) = updateWhere(
        "routes_id = ? AND remote_id IS NULL",
        arrayOf(tripId.value)
    ) {
        it.put("remote_id", remoteTripId.value)
    }

    /**
     * Unlike linkTrip, this overwrites remote_id on every row of the trip.
     */
    fun setRemoteTrip(localId: TrouteLocalId, remoteTripId: TrouteRemoteId) = updateByTrip(localId) {
        it.put("remote_id", remoteTripId.value)
    }

    /**
     * Also reassigns the trip's rows to newLocalTripId, so they afterwards belong to that local
     * trip.
     */
    fun relinkTrip(localId: TrouteLocalId, remoteTripId: TrouteRemoteId, newLocalTripId: TrouteLocalId) = updateByTrip(localId) {
        it.put("remote_id", remoteTripId.value)
        it.put("routes_id", newLocalTripId.value)
    }

    @JvmStatic
    fun setRemoteParentId(id: String, remotePid: String?) = updateById(id) {
        it.put("remote_p_id", remotePid)
    }

    @JvmStatic
    fun updateStatus(photo: LocalPhoto, status: LocalPhoto.PhotoStatus): Int = updateStatusById(photo.id, status)
    fun updateStatusById(id: String, status: LocalPhoto.PhotoStatus): Int = updateById(id) {
        it.put("status", status.ordinal)
    }

    // Releases the persisted read permission before removing the row
    fun deletePhoto(photo: LocalPhoto) {
        val uri = photo.uri

        // The permission is released before and regardless of the row delete; a failure is only
        // logged.
        releasePhotoPermission(uri)
        // Deletes by row id when known, otherwise by trip and uri. With neither set, no row is
        // deleted.
        if (photo.id != null) delete(PhotosContract.contentUri, "${BaseColumns._ID} = ?", arrayOf(photo.id))
        else if (photo.local_troute_id != null) delete(PhotosContract.contentUri,
            "routes_id = ? AND uri = ?",
            arrayOf(photo.local_troute_id.value, photo.uri.toString()))
    }

    /**
     * Returns false instead of throwing when the grant cannot be persisted.
     */
    fun takePhotoPermission(uri: Uri): Boolean = try {
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        true
    } catch (e: SecurityException) {
        Logger2.warn("releasePersistablePhotoPermissions: failed for $uri: ${e.message}")
        false
    }

    fun releasePhotoPermission(uri: Uri): Boolean = try {
        resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        true
    } catch (e: SecurityException) {
        Logger2.warn("releasePersistablePhotoPermissions: failed for $uri: ${e.message}")
        false
    }

    // Helpers
    private fun queryByRemoteIds(remoteIds: List<TrouteRemoteId>?, excludeIds: Boolean, proj: Array<String>)
        : SafeCursor? {
        // The UNSYNCED ordinal binds the single placeholder in base, so it must come first; any
        // remote ids are appended after it in placeholder order.
        val args = mutableListOf(LocalPhoto.PhotoStatus.UNSYNCED.ordinal.toString())
        val base = "remote_id IS NOT NULL AND status = ?"

        val sel =
            if (!remoteIds.isNullOrEmpty()) {
                // For ids [a, b] with excludeIds false, the selection becomes base plus "remote_id
                // IN" with two placeholders, and args become [UNSYNCED ordinal, a, b].
                args.addAll(remoteIds.asSequence().map { it.value })
                "($base) AND remote_id ${if (excludeIds) "NOT " else ""}IN (${placeholders(remoteIds.size)})"
            }
            else {
                // No remote ids and nothing to exclude: no query
                if (!excludeIds) null
                // No filter on remote id, all unsynced photos with a remote id
                else base
            }

        // A null selection skips the query and yields a null cursor, which the callers turn into
        // null or 0.
        return sel?.let { query(proj, sel, *args.toTypedArray()) }
    }

    private fun queryByTrip(tripId: TrouteLocalId, proj: Array<String>, includePotential: Boolean): SafeCursor? {
        // Status ordinals are written directly into the SQL text; only tripId is a bound argument.
        val states = listOfNotNull(LocalPhoto.PhotoStatus.UNSYNCED, LocalPhoto.PhotoStatus.LIVELOGGED,
            if (includePotential) LocalPhoto.PhotoStatus.POTENTIAL else null).map { it.ordinal }
        val sel = "routes_id = ? AND status IN (${states.joinToString(",")})"

        return query(proj, sel, tripId.value, sortOrder = "taken_at DESC")
    }

    private fun queryByStatus(status: LocalPhoto.PhotoStatus): SafeCursor? = query(
        projPhoto,
        "status = ?",
        status.ordinal.toString()
    )

    /**
     * Copies the vararg into a plain array for the inherited resolver query.
     */
    private fun query(projection: Array<String>, selection: String?, vararg args: String, sortOrder: String? = null): SafeCursor? =
        query(PhotosContract.contentUri, projection, selection, args.toList().toTypedArray(), sortOrder)

    /**
     * The block fills in the values to write; ContentValues(1) is only a size hint, and relinkTrip
     * puts two values.
     */
    private fun updateWhere(whereClause: String, args: Array<String>, block: (ContentValues) -> Unit): Int {
        val cv = ContentValues(1)
        block(cv)

        return update(PhotosContract.contentUri, cv, whereClause, args.toList().toTypedArray())
    }

    /**
     * Targets a single row by its id.
     */
    private fun updateById(id: String, block: (ContentValues) -> Unit): Int =
        updateWhere("${BaseColumns._ID} = ?", arrayOf(id), block)

    /**
     * Targets all rows of a local trip, whatever their status.
     */
    private fun updateByTrip(id: TrouteLocalId, block: (ContentValues) -> Unit): Int =
        updateWhere("routes_id = ?", arrayOf(id.value), block)
}
