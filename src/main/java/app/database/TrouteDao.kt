/*
 * Reads and writes route and trip rows through a content resolver, using the query, update, insert
 * and delete helpers inherited from BaseResolverDao against two URIs: one for the routes table and
 * one for route relations. Lookups build a selection with positional arguments and open a
 * SafeCursor with a fixed projection. They then map the first row or iterate all rows, closing the
 * cursor through use. Writes gather columns into ContentValues and target a row by local _id, or
 * by the rwgps_id and route_type pair when no local id is known. Status, type and flag values are
 * stored as enum ordinals and bit masks, so the selections here depend on those numbers.
 */
package app.database

import android.content.ContentValues
import android.net.Uri
import app.cursor.SafeCursor
import logging.Logger2
import providers.Authorities
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.misc.iterator
import com.evdetor.mobile.lib.model.misc.mapFirstOrNull
import com.evdetor.mobile.lib.model.troutes.RelatedRoute
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.evdetor.mobile.lib.provider.RoutesProvider
import com.evdetor.mobile.lib.util.getIntOrNull
import com.evdetor.mobile.lib.util.getLongOrNull
import com.evdetor.mobile.lib.util.getStringOrNull
import java.util.Date

/**
 * Holds no mutable state of its own; every lookup opens its own cursor and closes it before
 * returning, except the getters that hand a cursor to the caller.
 */
object TrouteDao : BaseResolverDao() {
    private val ID_PROJECTION: Array<String> = arrayOf("_id")

    private val ID_FLAGS_PROJECTION: Array<String> = arrayOf("_id", "flags")

    private val ID_REMOTE_PROJECTION: Array<String> = arrayOf("_id", "rwgps_id")

    /**
     * Full row used wherever a whole Troute is built from a cursor (findById, findByRemoteId) and
     * by the kept, trip and flagged-for-cleanup cursors.
     */
    private val FULL_PROJECTION: Array<String> = arrayOf(
        "_id",
        "route_name",
        "route_type",
        "route_status",
        "rwgps_id",
        "sync_date",
        "locality",
        "distance",
        "rwuser_id",
        "started_at",
        "gear_id",
        "visibility",
        "created_at",
        "calories",
        "ele_loss",
        "ele_gain",
        "remote_route_id",
        "circumfrence",
        "flags",
        "updated_at",
        "metadata",
        "privacy_code",
        "has_course_points"
    )

    private val VISIBILITY_PROJECTION: Array<String> = arrayOf("_id", "visibility")

    private val METADATA_PROJECTION: Array<String> = arrayOf("_id", "metadata")

    /**
     * Only the columns querySyncRecord reads into a RouteRecord.
     */
    private val SYNC_PROJECTION: Array<String> = arrayOf(
        "_id",
        "flags",
        "updated_at",
        "route_status",
        "sync_date"
    )

    /**
     * Three placeholders (status ordinal and two type ordinals) are filled by
     * queryByStatusAndTypes, while the flag bit is inlined; rows with NeedsRemoteUpdate set are
     * excluded, e.g. if that bitVal were 4, a row with flags 5 gives 5 & 4 = 4, not 0, so it is
     * skipped.
     */
    private val AWAITING_UPLOAD_SELECTION: String = "route_status = ? AND route_type in (?, ?) AND flags & ${Troute.Flag.NeedsRemoteUpdate.bitVal} = 0"

    /**
     * The single placeholder is the user id. The selection matches that user's Trip rows plus
     * every LocalTrip row, whatever its owner, with type ordinals inlined as literals.
     */
    private val TRIP_SELECTION: String = "((rwuser_id == ? AND route_type == ${Troute.Type.Trip.ordinal}) OR route_type == ${Troute.Type.LocalTrip.ordinal})"

    /**
     * Three placeholders, filled by queryRelatedRoutes as (user, "-1", user). A Route row matches
     * when rwuser_id is the user or -1, or when rr_user_id is the user, and a LocalRoute row
     * matches for any owner. Rows in Current status never match. rr_user_id is the alias defined
     * in RELATED_PROJECTION.
     */
    private val ROUTE_SELECTION: String = "((((rwuser_id in (?,?) OR rr_user_id = ?) AND route_type == ${Troute.Type.Route.ordinal}) OR route_type == ${Troute.Type.LocalRoute.ordinal}) AND route_status != ${TrouteStatus.Current.ordinal})"

    /**
     * Columns of the routes and relations join, each qualified by table so shared names such as
     * _id and created_at are not ambiguous; the relation's id and user_id are aliased to rr_id and
     * rr_user_id, and created_at comes from the relation table, not the route table.
     */
    private val RELATED_PROJECTION: Array<String> = arrayOf(
        qualifyRouteColumn("_id"),
        qualifyRelationColumn("id", "rr_id"),
        qualifyRelationColumn("user_id", "rr_user_id"),
        qualifyRouteColumn("route_name"),
        qualifyRouteColumn("route_type"),
        qualifyRouteColumn("route_status"),
        qualifyRouteColumn("rwgps_id"),
        qualifyRouteColumn("locality"),
        qualifyRouteColumn("distance"),
        qualifyRouteColumn("rwuser_id"),
        qualifyRouteColumn("started_at"),
        qualifyRouteColumn("gear_id"),
        qualifyRouteColumn("visibility"),
        qualifyRelationColumn("created_at"),
        qualifyRouteColumn("calories"),
        qualifyRouteColumn("ele_loss"),
        qualifyRouteColumn("ele_gain"),
        qualifyRouteColumn("remote_route_id"),
        qualifyRouteColumn("circumfrence"),
        qualifyRouteColumn("flags"),
        qualifyRouteColumn("updated_at"),
        qualifyRouteColumn("metadata"),
        qualifyRouteColumn("privacy_code"),
        qualifyRouteColumn("has_course_points"),
        qualifyRelationColumn("action")
    )

    /**
     * Always targets the routes URI; the argument array is copied element by element before being
     * passed on.
     */
    private fun query(
        projection: Array<String>,
        selection: String?,
        args: Array<String>,
        order: String?
    ) : SafeCursor? {
        return query(
                Authorities.TROUTE_CONTENT_URI,
                projection,
            selection,
            Array(args.size) { args[it] },
            order
        )
    }

    /**
     * Hands the base selection, its arguments and the default order to spec.buildQuery and runs
     * the resulting where, arguments and order against the given uri, so the caller's args must
     * line up with the placeholders in baseSelection.
     */
    private fun queryWithFilter(
        projection: Array<String>,
        baseSelection: String,
        args: ArrayList<String>,
        spec: TrouteFilterSpec,
        defaultOrder: String,
        uri: Uri
    ) : SafeCursor? {
        val query = spec.buildQuery(baseSelection, args, defaultOrder)
        return query(
            uri,
            projection,
            query.where,
            query.arguments,
            query.order
        )
    }

    /**
     * Returns the _id of the first row with this remote id and type, or null when no row matches
     * or TrouteLocalId.make rejects the stored value.
     */
    private fun findLocalIdByRemote(id: TrouteRemoteId, type: Troute.Type) : TrouteLocalId? {
        return query(
            ID_PROJECTION,
            "rwgps_id = ? AND route_type = ?",
            arrayOf(id.value, type.ordinal.toString()),
            null
        )?.use { cur -> cur.mapFirstOrNull { it.getStringOrNull("_id") }?.let { TrouteLocalId.make(it) } }
    }

    // The status and both type ordinals fill the first three selection arguments.
    private fun queryByStatusAndTypes(
        projection: Array<String>,
        status: TrouteStatus,
        type1: Troute.Type,
        type2: Troute.Type = type1,
        order: String? = null,
        selection: String = "route_status = ? AND route_type in (?, ?)"
    ) : SafeCursor? {
        // type2 defaults to type1, so a single type fills the IN list twice; e.g. if the status
        // ordinal were 0 and the type ordinal 3, args become ["0", "3", "3"].
        val args = arrayOf(
            status.ordinal,
            type1.ordinal,
            type2.ordinal
        ).map { it.toString() }.toTypedArray()

        return query(projection, selection, args, order)
    }

    /**
     * Keeps the same three placeholders but swaps in AWAITING_UPLOAD_SELECTION, which also drops
     * rows flagged NeedsRemoteUpdate.
     */
    private fun queryAwaitingUpload(
        type1: Troute.Type,
        type2: Troute.Type,
        order: String?
    ) : SafeCursor? {
        return queryByStatusAndTypes(
            ID_PROJECTION,
            TrouteStatus.AwaitingUpload,
            type1,
            type2,
            order,
            AWAITING_UPLOAD_SELECTION
        )
    }

    /**
     * Counts by opening a cursor and reading its row count; a null cursor counts as 0.
     */
    private fun countAwaitingUpload(type1: Troute.Type, type2: Troute.Type) : Int {
        return queryAwaitingUpload(type1, type2, null)?.use { it.count } ?: 0
    }

    /**
     * Returns the number of rows the update changed; the vararg is copied into a plain array
     * first.
     */
    private fun updateRows(
        values: ContentValues,
        selection: String,
        vararg args: String
    ) : Int {
        return update(
            Authorities.TROUTE_CONTENT_URI,
            values,
            selection,
            Array(args.size) { args[it] }
        )
    }

    /**
     * Builds a fresh ContentValues, lets block fill it, then updates only the row whose _id
     * matches; returns 0 when no row has that id.
     */
    private fun updateValues(
        id: TrouteLocalId,
        block: (ContentValues) -> Unit
    ) : Int {
        val values = ContentValues()
        block(values)
        return updateRows(values, "_id = ?", id.value)
    }

    /**
     * Ids of rows with Current status and LocalRoute type (type2 falls back to the same type);
     * rows with a null _id are dropped, and null is returned only when the cursor itself is null.
     */
    val allRouteIds: List<TrouteLocalId>?
        get() = queryByStatusAndTypes(
            ID_PROJECTION,
            TrouteStatus.Current,
            Troute.Type.LocalRoute
        )?.use { cur ->
            val key = cur.getColumnIndex("_id")
            // The column index is looked up once, outside the per-row lambda.
            cur.iterator {
                if (it.isNull(key)) null
                else TrouteLocalId.make(it.getLong(key))
            }.filterNotNull()
        }

    /**
     * The Current LocalTrip or Trip row with the highest _id, which _id DESC puts first.
     */
    @JvmStatic
    val latestTripId: TrouteLocalId?
        get() {
            return queryByStatusAndTypes(
                ID_PROJECTION,
                TrouteStatus.Current,
                Troute.Type.LocalTrip,
                Troute.Type.Trip,
                selection = "route_status = ? AND route_type in (?, ?)",
                order = "_id DESC"
            )?.use { cur -> cur.mapFirstOrNull { it.getStringOrNull("_id") }?.let { TrouteLocalId.make(it) } }
        }

    /**
     * Maps the first matching row into a RouteRecord. An updated_at of 0 is treated like a missing
     * value and gives a null syncedAt. A route_status that matches no TrouteStatus ordinal gives a
     * null status instead of throwing. _id is read with getLong, so a row is expected to have one.
     */
    private fun querySyncRecord(
        selection: String,
        vararg args: String
    ) : RouteRecord? {
        return query(
            SYNC_PROJECTION,
            selection,
            arrayOf(*args),
            null
        )?.use { c ->
            c.mapFirstOrNull { cur ->
                RouteRecord(
                    routeId = cur.getLong(cur.getColumnIndex("_id")),
                    serverId = cur.getIntOrNull("flags"),
                    syncedAt = cur.getLongOrNull("updated_at")?.takeIf { it != 0L }?.let { Date(it) },
                    remoteId = cur.getLongOrNull("sync_date"),
                    status = cur.getIntOrNull("route_status")?.let { v -> TrouteStatus.values().firstOrNull { it.ordinal == v } }
                )
            }
        }
    }

    /**
     * ORs the bit values into one mask and matches rows sharing any of those bits; e.g. bits 1 and
     * 4 give mask 5, so a row with flags 4 matches and one with flags 2 does not. With no flags
     * the mask is 0 and no row can match.
     */
    private fun findByFlagMask(projection: Array<String>, vararg flags: Troute.Flag) : SafeCursor? {
        val mask = flags.fold(0) { acc, f -> acc or f.bitVal }
        return query(
            projection,
            "(flags& ?) != 0",
            arrayOf(mask.toString()),
            null
        )
    }

    /**
     * Cursor over full rows carrying any of the three tile-related flags; the caller owns it and
     * must close it.
     */
    val flaggedForCleanup: SafeCursor?
        get() = findByFlagMask(
            FULL_PROJECTION,
            Troute.Flag.NeedsTileCleaning,
            Troute.Flag.NeedsTiles,
            Troute.Flag.NeedsTileDownload
        )

    /**
     * AwaitingUpload rows of either route type, excluding those flagged NeedsRemoteUpdate.
     */
    val awaitingRoutesCount: Int
        get() = countAwaitingUpload(Troute.Type.Route, Troute.Type.LocalRoute)

    /**
     * Same rule as awaitingRoutesCount, for the two trip types.
     */
    val awaitingTripsCount: Int
        get() = countAwaitingUpload(Troute.Type.Trip, Troute.Type.LocalTrip)

    /**
     * Delegates entirely to RoutesProvider; this object runs no query for it.
     */
    val knownRouteIds: List<TrouteRemoteId>
        get() = RoutesProvider.getOrphanRouteIds()

    /**
     * Pairs each Current LocalTrip or Trip row that has an rwgps_id with that remote id. A row is
     * dropped when TrouteLocalId.make rejects its _id, while the remote half can still be null if
     * TrouteRemoteId.make rejects the stored string.
     */
    val localTripRemoteIds: List<Pair<TrouteLocalId, TrouteRemoteId?>>?
        get() {
            return queryByStatusAndTypes(
                ID_REMOTE_PROJECTION,
                TrouteStatus.Current,
                Troute.Type.LocalTrip,
                Troute.Type.Trip,
                selection = "(route_status = ? AND route_type in (?, ?)) AND rwgps_id IS NOT NULL"
            )?.use { cur ->
                val remoteIndex = cur.getColumnIndex("rwgps_id")
                val idIndex = cur.getColumnIndex("_id")
                cur.iterator {
                    val id = TrouteLocalId.make(it.getString(idIndex))
                    when {
                        id != null -> id to TrouteRemoteId.make(it.getString(remoteIndex))
                        else -> null
                    }
                }.filterNotNull()
            }
        }

    /**
     * Builds the Troute from the first matching row with its cursor constructor; null when no row
     * matches or the cursor is null.
     */
    @JvmStatic
    fun findById(id: TrouteLocalId) : Troute? {
        return query(
            FULL_PROJECTION,
            "_id = ?",
            arrayOf(id.value),
            null
        )?.use { c -> c.mapFirstOrNull(::Troute) }
    }

    @JvmStatic
    fun querySyncRecordById(id: TrouteLocalId): RouteRecord? {
        return querySyncRecord("_id = ?", id.value)
    }

    /**
     * Matches on both rwgps_id and route_type, the same key upsertWithStatus uses when it has no
     * local id; the first row wins if several match.
     */
    fun findByRemoteId(id: TrouteRemoteId, type: Troute.Type) : Troute? {
        return query(
            FULL_PROJECTION,
            "rwgps_id = ? AND route_type = ?",
            arrayOf(id.value, type.ordinal.toString()),
            null
        )?.use { c -> c.mapFirstOrNull(::Troute) }
    }

    @JvmStatic
    fun querySyncRecordByRemote(id: TrouteRemoteId, type: Troute.Type): RouteRecord? {
        return querySyncRecord("rwgps_id = ? AND route_type = ?", id.value, type.ordinal.toString())
    }

    /**
     * Stale means the stored sync_date is newer than the in-memory syncDate, with a missing
     * in-memory value taken as 0; e.g. memory 1000 and disk 2000 gives true, and equal values give
     * false. It also returns true when the Troute has no local id, when the row or cursor is
     * missing, or when sync_date is null.
     */
    fun isStale(troute: Troute): Boolean {
        val lId = troute.lId
        return if (lId != null) {
            query(
                arrayOf("sync_date"),
                "_id = ?",
                arrayOf(lId.value),
                null
            )?.use { c ->
                c.mapFirstOrNull { it.getLongOrNull("sync_date") }?.let {
                    val memoryTime = troute.syncDate ?: 0L
                    Logger2.debug("trouteIsStale: memory: ${Date(memoryTime)}, disk: ${Date(it)}, sys: ${Date()} stale: ${memoryTime < it}")
                    memoryTime < it
                }
            } ?: true
        } else true
    }

    /**
     * Converts the stored ordinal back with getOrNull, so an out-of-range number gives null
     * instead of an exception.
     */
    fun getStatus(id: TrouteLocalId): TrouteStatus? {
        return query(
            arrayOf("route_status"),
            "_id = ?",
            arrayOf(id.value),
            null
        )?.use { c -> c.mapFirstOrNull { it.getIntOrNull("route_status") }?.let { TrouteStatus.values().getOrNull(it) } }
    }

    /**
     * Returns the updated row count; 0 means no row had this id.
     */
    @JvmStatic
    fun setStatus(id: TrouteLocalId, status: TrouteStatus): Int {
        return updateValues(id) {
            it.put("route_status", status.ordinal)
        }
    }

    /**
     * Returns 0 both when flags is null and when no row matches, so an absent row looks like one
     * with no bits set.
     */
    @JvmStatic
    fun getFlagsById(lid: TrouteLocalId): Int {
        return query(
            ID_FLAGS_PROJECTION,
            "_id = ?",
            arrayOf(lid.value),
            null
        )?.use { c -> c.mapFirstOrNull { it.getIntOrNull("flags") } } ?: 0
    }

    fun getMetadata(id: TrouteLocalId): String? {
        return query(
            METADATA_PROJECTION,
            "_id = ?",
            arrayOf(id.value),
            null
        )?.use { c -> c.mapFirstOrNull { it.getStringOrNull("metadata") } }
    }

    /**
     * Read as a long and narrowed to Int before the ordinal lookup; an unknown ordinal gives null.
     */
    fun getRouteType(localId: TrouteLocalId): Troute.Type? {
        return query(
            arrayOf("route_type"),
            "_id = ?",
            arrayOf(localId.value),
            null
        )?.use { c -> c.mapFirstOrNull { it.getLongOrNull("route_type") }?.let { Troute.Type.values().getOrNull(it.toInt()) } }
    }

    /**
     * Null both for a missing row and for a null visibility column, which getVisibilityOrDefault
     * turns into its fallback.
     */
    fun getVisibility(id: TrouteLocalId): Int? {
        return query(
            VISIBILITY_PROJECTION,
            "_id = ?",
            arrayOf(id.value),
            null
        )?.use { c -> c.mapFirstOrNull { it.getIntOrNull("visibility") } }
    }

    /**
     * Rows with the Keep bit set, narrowed by spec, with created_at passed as the default order; a
     * default TrouteFilterSpec() is used when none is given.
     */
    fun queryKept(spec: TrouteFilterSpec = TrouteFilterSpec()): SafeCursor? {
        return queryWithFilter(
            FULL_PROJECTION,
            "(flags& ?) != 0",
            arrayListOf(Troute.Flag.Keep.bitVal.toString()),
            spec,
            "created_at",
            Authorities.TROUTE_CONTENT_URI
        )
    }

    /**
     * The user id fills TRIP_SELECTION's only placeholder; started_at is the default order.
     */
    fun queryTrips(user: String, spec: TrouteFilterSpec): SafeCursor? {
        return queryWithFilter(
            FULL_PROJECTION,
            TRIP_SELECTION,
            arrayListOf(user),
            spec,
            "started_at",
            Authorities.TROUTE_CONTENT_URI
        )
    }

    /**
     * Runs against the relation URI with the joined projection. "-1" fills the second rwuser_id
     * slot, so Route rows stored with rwuser_id -1 match for every user. The default order uses
     * the relation's created_at and falls back to the route's when that is null.
     */
    fun queryRelatedRoutes(user: String, spec: TrouteFilterSpec): SafeCursor? {
        return queryWithFilter(
            RELATED_PROJECTION,
            ROUTE_SELECTION,
            arrayListOf(user, "-1", user),
            spec,
            "COALESCE (routes_relations.created_at, routes_route.created_at)",
            Authorities.RROUTE_CONTENT_URI
        )
    }

    /**
     * Status is Synced when r.idValid() holds and the status is neither Current nor
     * AwaitingUpload, otherwise null, which leaves route_status out of the written values; e.g. a
     * valid Troute in UploadError is stored as Synced, while a Current one keeps its stored
     * status.
     */
    fun upsert(r: Troute): TrouteLocalId? {
        val status = if (r.idValid() && r.status !== TrouteStatus.Current && r.status !== TrouteStatus.AwaitingUpload) {
            TrouteStatus.Synced
        } else null
        return upsertWithStatus(r, status)
    }

    /**
     * Stamps sync_date with the current time both in the row and on the Troute, so isStale on this
     * object reports false until another write moves the stored value forward. The target row is
     * found by local id when known, otherwise by rwgps_id and route_type with the local id read
     * back, and an insert is the last resort. troute.lId ends as the result, null after a failure.
     */
    fun upsertWithStatus(troute: Troute, status: TrouteStatus?): TrouteLocalId? {
        val syncDate = System.currentTimeMillis()

        // Nullable fields such as rwgps_id are put even when null, so an update clears them, while
        // userId and privacyCode are only put when present, so an update keeps their stored
        // values; the gear object's id wins over gearId.
        val values = ContentValues(20).apply {
            put("route_name", troute.name)
            put("rwgps_id", troute.id?.value)
            put("sync_date", syncDate)
            put("route_type", troute.type.ordinal)
            put("locality", troute.constructedLocal())
            put("distance", troute.distance)
            put("created_at", troute.created)
            put("started_at", troute.started)
            put("calories", troute.calories)
            put("ele_gain", troute.eleGain)
            put("ele_loss", troute.eleLoss)
            put("updated_at", troute.updated)
            put("flags", troute.flags)
            put("visibility", troute.visibility)
            put("calories", troute.calories)
            put("gear_id", troute.gear?.id ?: troute.gearId)
            put("has_course_points", if (troute.hasCoursePoints) 1 else 0)
            troute.userId?.let { put("rwuser_id", it.toLong()) }
            troute.privacyCode?.let { put("privacy_code", it) }

            if (status != null) {
                put("route_status", status.ordinal)
            }
        }

        // Assigned before any write is attempted, so it changes even if the update or insert then
        // fails.
        troute.syncDate = syncDate

        val lId = troute.lId
        val out = if (lId != null) {
            // The update count is not checked here; the known local id is returned whether or not
            // a row had it.
            updateRows(values, "_id = ?", lId.value)
            lId
        } else {
            // The local id is re-read with a second query only when the remote update changed at
            // least one row; a Troute without a remote id goes straight to insert.
            val updated = troute.id?.let { remote ->
                updateRows(values, "rwgps_id = ? AND route_type = ?", remote.value, troute.type.ordinal.toString())
                    .takeIf { it > 0 }?.let { findLocalIdByRemote(remote, troute.type) }
            }

            // Insert runs whenever no local id came out of the remote-key path.
            updated ?: insertAndAssignId(troute, values)
        }

        if (out == null) {
            Logger2.error("upsert: Failed to update or insert $troute")
        }

        troute.lId = out
        return out
    }

    /**
     * Takes the new row id from the last path segment of the URI the insert returns; a null URI or
     * a segment make rejects gives null, and troute.lId is set only on success.
     */
    private fun insertAndAssignId(troute: Troute, values: ContentValues): TrouteLocalId? {
        val uri = insert(Authorities.TROUTE_CONTENT_URI, values)
        return uri?.lastPathSegment?.let { TrouteLocalId.make(it) }?.also { troute.lId = it }
    }

    @JvmStatic
    fun setVisibility(id: TrouteLocalId, visibility: Int): Int {
        return updateValues(id) {
            it.put("visibility", visibility)
        }
    }

    fun getVisibilityOrDefault(id: TrouteLocalId, defaultVisibility: Int): Int {
        return getVisibility(id) ?: defaultVisibility
    }

    /**
     * Inserts an empty-named LocalTrip marked Current, with the account's default trip visibility;
     * created_at and started_at come from two separate Date() calls, so they can differ by a
     * millisecond. Returns null if the insert yields no usable id.
     */
    @JvmStatic
    fun createLocalTrip(): TrouteLocalId? {
        val values = ContentValues(8).apply {
            put("route_name", "")
            put("route_status", TrouteStatus.Current.ordinal)
            put("route_type", Troute.Type.LocalTrip.ordinal)
            put("created_at", Date().time)
            put("started_at", Date().time)
            put("flags", 0)
            put("visibility", Account.get().defaultTripVisibility)
        }

        return insert(Authorities.TROUTE_CONTENT_URI, values)?.lastPathSegment?.let { TrouteLocalId.make(it) }
    }

    /**
     * Clears the name, rewrites visibility with its current value or the account default, and
     * applies the default gear id. Because updateRoute's status defaults to AwaitingUpload, the
     * row is also marked AwaitingUpload.
     */
    fun updateDefaultGear(id: TrouteLocalId) {
        val visibility = getVisibilityOrDefault(id, Account.get().defaultTripVisibility)
        val gear = Account.get().preferences.defaultGearId
        updateRoute(id, "", visibility, gear)
    }

    /**
     * Same steps as updateDefaultGear but with a null gear id, so gear_id keeps its stored value.
     */
    @JvmStatic
    fun updateWithDefaults(id: TrouteLocalId) {
        val visibility = getVisibilityOrDefault(id, Account.get().defaultTripVisibility)
        updateRoute(id, "", visibility, null)
    }

    @JvmStatic
    fun updateCircumference(id: TrouteLocalId, value: Double) {
        updateValues(id) {
            it.put("circumfrence", value)
        }
    }

    @JvmStatic
    fun updateDistanceAndGain(id: TrouteLocalId, distance: Double, gain: Double): Int {
        return updateValues(id) {
            it.put("distance", distance)
            it.put("ele_gain", gain)
        }
    }

    /**
     * Assigning a remote id also switches the row's type to Trip, while null clears rwgps_id and
     * leaves the type as it is.
     */
    @JvmStatic
    fun updateRemoteId(localId: TrouteLocalId, remote: TrouteRemoteId?): Int {
        return updateValues(localId) {
            it.put("rwgps_id", remote?.value)
            if (remote != null) {
                it.put("route_type", Troute.Type.Trip.ordinal)
            }
        }
    }

    fun updateMetadata(id: TrouteLocalId, metadata: String?): Int {
        return updateValues(id) {
            it.put("metadata", metadata)
        }
    }

    /**
     * Moves rows from Synced back to AwaitingUpload, one update per id TrackPointStore reports,
     * reusing the same ContentValues; the status condition leaves rows in any other status alone.
     * Returns null when TrackPointStore gives no list.
     */
    fun resetSyncedRoutes(): Unit? = with(ContentValues(1)) {
        put("route_status", TrouteStatus.AwaitingUpload.ordinal)

        TrackPointStore.getAllRouteIds()?.let { routeIds ->
            for (id in routeIds) {
                updateRows(this, "_id = ? AND route_status = ?", id.value, TrouteStatus.Synced.ordinal.toString())
            }
        }
    }

    /**
     * Stores a TrouteLocalId value in remote_route_id; null clears the column.
     */
    @JvmStatic
    fun setRemoteRouteId(localId: TrouteLocalId, remoteRouteId: TrouteLocalId?): Int {
        return updateValues(localId) {
            it.put("remote_route_id", remoteRouteId?.value)
        }
    }

    /**
     * Tries an update by relation id first and inserts only when no row changed. After an update
     * the returned URI is built by appending "/" and the id to the relation URI; after an insert
     * it is whatever insert returns, possibly null.
     */
    fun upsertRelatedRoute(rr: RelatedRoute): Uri? {
        val values = rr.getValues()
        val affected = update(Authorities.RROUTE_CONTENT_URI, values, "id = ? ", arrayOf(rr.id.toString()))
        return if (affected == 0) {
            insert(Authorities.RROUTE_CONTENT_URI, values)
        } else {
            Uri.withAppendedPath(Authorities.RROUTE_CONTENT_URI, "/${rr.id}")
        }
    }

    /**
     * True when at least one relation row was deleted.
     */
    fun deleteRelatedRouteById(id: String) = delete(
        Authorities.RROUTE_CONTENT_URI,
        "id = ? ",
        arrayOf(id)
    ) != 0

    /**
     * Only non-null arguments are written, so null means leave that column as stored. status
     * defaults to AwaitingUpload, so a call that only renames still changes the status unless the
     * caller passes null; e.g. updateRoute(id, "x", null, null) writes route_name and
     * route_status.
     */
    @JvmStatic
    fun updateRoute(
        id: TrouteLocalId,
        name: String?,
        visibility: Int?,
        gearId: String?,
        flags: Int? = null,
        status: TrouteStatus? = TrouteStatus.AwaitingUpload
    ): Int {
        return updateValues(id) { cv ->
            if (name != null) {
                cv.put("route_name", name)
            }

            visibility?.let {
                cv.put("visibility", it)
            }

            gearId?.let {
                cv.put("gear_id", gearId)
            }

            status?.let {
                cv.put("route_status", it.ordinal)
            }

            gearId?.let {
                cv.put("gear_id", it)
            }

            flags?.let {
                cv.put("flags", flags)
            }
        }
    }

    /**
     * Returns how many rows were removed; unlike delete(id), this method makes no TrackPointStore
     * call.
     */
    fun deleteByRemoteId(id: TrouteRemoteId, type: Troute.Type): Int {
        return delete(
            Authorities.TROUTE_CONTENT_URI,
            "rwgps_id = ? AND route_type = ?",
            arrayOf(id.value, type.ordinal.toString())
        )
    }

    /**
     * Removes the track points before the row itself; the row delete count is discarded.
     */
    fun delete(id: TrouteLocalId) {
        TrackPointStore.deletePoints(id)
        delete(Authorities.TROUTE_CONTENT_URI, "_id = ?", arrayOf(id.value))
    }

    private fun qualifyRouteColumn(colName: String) : String {
        return "routes_route.$colName"
    }

    /**
     * Appends an AS alias when one is given; e.g. ("id", "rr_id") gives "routes_relations.id AS
     * rr_id".
     */
    private fun qualifyRelationColumn(colName: String, aliasName: String? = null) : String {
        return "routes_relations.$colName" + (aliasName?.let { " AS $it" } ?: "")
    }

    /**
     * The AwaitingUpload row of either type with the oldest started_at that lacks
     * NeedsRemoteUpdate; null when none is waiting.
     */
    private fun findNextIdInternal(type1: Troute.Type, type2: Troute.Type): TrouteLocalId? {
        return queryAwaitingUpload(type1, type2, "started_at ASC")?.use { cur ->
            cur.mapFirstOrNull { it.getStringOrNull("_id") }?.let { TrouteLocalId.make(it) }
        }
    }

    val nextTripId: TrouteLocalId? get() {
        return findNextIdInternal(Troute.Type.Trip, Troute.Type.LocalTrip)
    }

    val nextRouteId: TrouteLocalId? get() {
        return findNextIdInternal(Troute.Type.Route, Troute.Type.LocalRoute)
    }

    /**
     * Id-only cursor of rows sharing any listed flag bit; the caller closes it, and with no flags
     * no row matches.
     */
    fun findWithFlags(vararg flags: Troute.Flag): SafeCursor? {
        return findByFlagMask(ID_PROJECTION, *flags)
    }

    /**
     * Inserts an empty LocalTrip row in UploadError status with the given time as both created_at
     * and started_at, and a fixed visibility of 1 instead of the account default; returns the new
     * local id or null.
     */
    fun createPlaceholder(created: Long): TrouteLocalId? {
        val values = ContentValues(8).apply {
            put("route_name", "")
            put("route_status", TrouteStatus.UploadError.ordinal)
            put("route_type", Troute.Type.LocalTrip.ordinal)
            put("created_at", created)
            put("started_at", created)
            put("flags", 0)
            put("visibility", 1)
        }

        return insert(Authorities.TROUTE_CONTENT_URI, values)?.lastPathSegment?.let { TrouteLocalId.make(it) }
    }
}
