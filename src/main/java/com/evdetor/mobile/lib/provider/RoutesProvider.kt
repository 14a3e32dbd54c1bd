/*
 * Serves the routes SQLite database through a content provider. A lazily built URI matcher maps
 * each URI to one of four tables, and delete, insert, query and update run against that table and
 * notify observers when rows change. In query, the rroutes URI is served by a raw left join of
 * routes onto relations. Extra operations go through call, keyed by method name, and the companion
 * functions wrap those calls through the app's content resolver so the Bundle keys stay matched on
 * both sides. The matcher and database helper are created on first use, which requires onCreate to
 * have run.
 */
package com.evdetor.mobile.lib.provider

import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle

import app.database.RoutesDatabaseHelper
import app.main.RWAppHelper

import providers.Authorities
import providers.BaseContentProvider

import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId

class RoutesProvider : BaseContentProvider() {
    /**
     * Set only by onCreate; both lazy initializers check it with require, so touching either
     * before onCreate throws IllegalArgumentException.
     */
    private var initialized: Boolean = false;

    private val uriMatcher: UriMatcher by lazy() {
        require(initialized)
        UriMatcher(UriMatcher.NO_MATCH).apply {
            // Runs before any addURI, so Authorities.AUTHORITY is read only after init has
            // been given the context.
            Authorities.init(context)
            addURI(Authorities.AUTHORITY, "routes", ROUTES)
            addURI(Authorities.AUTHORITY, "points", POINTS)
            addURI(Authorities.AUTHORITY, "relations", RELATIONS)
            addURI(Authorities.AUTHORITY, "rroutes", RROUTES)
            addURI(Authorities.AUTHORITY, "trip_events", TRIP_EVENTS)
        }
    }

    /**
     * Created on first database access rather than in onCreate; the lazy delegate builds it once
     * and reuses it.
     */
    private val dbHelper: RoutesDatabaseHelper by lazy {
        require(initialized)
        RoutesDatabaseHelper(context!!)
    }

    /**
     * Does no database work here; it only marks the provider ready so the lazy fields may
     * initialize.
     */
    override fun onCreate(): Boolean {
        initialized = true
        return true
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        var rowsDeleted = 0
        val sqlDB: SQLiteDatabase = dbHelper.writableDatabase
        val table = tableForUri(uri)
        // A URI the matcher does not know yields a null table name from tableForUri, which is
        // passed straight to SQLite.
        rowsDeleted = sqlDB.delete(table, selection, selectionArgs)

        // notify the caller if a change occurred
        if (rowsDeleted > 0) {
            // Observers are told only when at least one row went away, so a delete matching
            // nothing triggers no refresh.
            notifyChange(uri, null)
        }

        return rowsDeleted
    }

    /**
     * No MIME types are exposed for any URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val sqlDB: SQLiteDatabase = dbHelper.writableDatabase

        val table = tableForUri(uri)
        val rowId = sqlDB.insert(table, null, values)

        var retval: Uri? = null

        // SQLiteDatabase.insert returns -1 on failure, so this check leaves retval null and skips
        // notification when nothing was inserted.
        if (rowId > 0) {
            // Uses the row ID as the last path segment
            retval = ContentUris.withAppendedId(uri, rowId)

            // notify the caller if a change occurred
            notifyChange(uri, null)
        }

        return retval
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val sqlDB: SQLiteDatabase = dbHelper.readableDatabase
        var rv: Cursor? = null
        // Only rroutes takes the raw-SQL path; every other code, including relations on the same
        // table, uses the plain table query below.
        if (RROUTES == uriMatcher.match(uri)) {
            // Use a join to pick up route attributes into the relations table if we're returning "routes"
            var whereClause: String? = selection
            // An empty selection is treated like null, so no WHERE is emitted; for example
            // "route_id = ?" becomes " WHERE route_id = ?".
            if (whereClause != null) {
                whereClause = if (whereClause.isNotEmpty()) whereClause else null
                if (whereClause != null) {
                    whereClause = " WHERE $whereClause"
                } else {
                    whereClause = ""
                }
            } else {
                whereClause = ""
            }
            var orderClause = sortOrder
            if (orderClause != null && orderClause.isNotEmpty()) {
                orderClause = " ORDER BY $sortOrder"
            } else {
                orderClause = ""
            }
            // Joins the projection columns with commas, so ["name", "route_id"] with no selection
            // or order gives "SELECT name, route_id FROM routes_route LEFT OUTER JOIN
            // routes_relations ON rwgps_id = route_id".
            val selectString = "SELECT ${projection?.joinToString(", ") ?: ""}$fromJoinClause$whereClause$orderClause"
            rv = sqlDB.rawQuery(selectString, selectionArgs)
        } else {
            rv = sqlDB.query(tableForUri(uri), projection, selection, selectionArgs, null, null, sortOrder)
        }
        if (rv != null) {
            // Ties the cursor to this URI so later change notifications for it reach the cursor's
            // observers.
            watchCursor(rv, uri)
        }
        return rv
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        var rowsUpdated = 0
        val sqlDB: SQLiteDatabase = dbHelper.writableDatabase
        val table = tableForUri(uri)
        rowsUpdated = sqlDB.update(table, values, selection, selectionArgs)

        if (rowsUpdated > 0) {
            // When the new values carry an _id, the notification targets the row URI, e.g.
            // .../routes with _id "42" notifies .../routes/42; otherwise the URI as given.
            val idString = values?.getAsString("_id")
            val fixedUri = if (idString != null) { Uri.withAppendedPath(uri, idString) } else { null }
            notifyChange(fixedUri ?: uri, null)
        }
        return rowsUpdated
    }

    /**
     * Maps matcher codes to table names; rroutes and relations share routes_relations, and any
     * unmatched URI gives null.
     */
    private fun tableForUri(uri: Uri): String? {
        return when(uriMatcher.match(uri)) {
            ROUTES -> "routes_route"
            RROUTES, RELATIONS -> "routes_relations"
            POINTS -> "routes_point"
            TRIP_EVENTS -> "trip_events"
            else -> null
        }
    }

    override fun call(method:String, arg:String?, extras:Bundle?): Bundle? {
        val db = dbHelper.getWritableDatabase()
        val rv = Bundle(1)
        when(method) {
            "unset_bit" -> {
                val id =    extras!!.getString("tripId")
                val start = extras.getLong("start")
                val stop =  extras.getLong("stop")
                val bit =   extras.getInt("bit")
                // The trailing flags test limits the count to rows that actually had the bit; with
                // bit 4, a row with flags 6 becomes 2 and counts, while a row with flags 2 is
                // untouched.
                val statement = db.compileStatement("UPDATE routes_point SET flags = flags & ~? WHERE route_id = ? AND timestamp >= ? AND timestamp <= ? AND flags & ? != 0;")
                try {
                statement.bindLong(1, bit.toLong())
                statement.bindString(2, id)
                statement.bindLong(3, start)
                statement.bindLong(4, stop)
                statement.bindLong(5, bit.toLong())
                val updatedCount = statement.executeUpdateDelete()
                // The count is returned under "count", the key clearFlagBits reads back.
                rv.putInt("count", updatedCount)
                } finally { statement.close() }
                return rv
            }
            "relations_orphan" -> {
                val orphanList = ArrayList<String>()


                // Selects remote ids of Route-type routes that have no relations row and whose
                // flags share no bits with the computed mask.
                val orphanQuery = db.rawQuery("SELECT routes_route.rwgps_id FROM routes_route LEFT OUTER JOIN routes_relations ON rwgps_id = route_id WHERE routes_relations.id IS NULL AND route_type = ? AND flags & ? == 0", arrayOf(Troute.Type.Route.ordinal.toString(), Troute.Flag.Keep.ordinal.or(Troute.Flag.KeepMap.ordinal).toString()))

                // use closes the cursor even if reading throws; a null cursor leaves the list
                // empty.
                orphanQuery?.use {
                    orphanList.ensureCapacity(it.count)
                    while (it.moveToNext()) {
                        orphanList.add(it.getString(0))
                    }
                }

                rv.putStringArrayList("res", orphanList)
                return rv
            }
            "wear_insert" -> {
                var inserted = 0

                // Bulk-inserts track points for one route; arg carries the route id and must parse
                // as a Long, or valueOf throws NumberFormatException.
                val parcelable = extras!!.getParcelableArrayList<TrackPoint>("points")
                if (parcelable != null && parcelable!!.size > 0) {
                    val statement = db.compileStatement("INSERT INTO routes_point(route_id,latitude,longitude,timestamp,altitude,heart_rate) VALUES (?,?,?,?,?,?);")
                    try {
                    // The route id is bound once and stays bound for every execution of the reused
                    // statement, while columns 2 to 6 are rebound for each point.
                    statement.bindLong(1, java.lang.Long.valueOf(arg!!))

                    for (point in parcelable!!) {
                        val loc = point.latLng
                        if (loc != null) {
                            statement.bindDouble(2, loc.latitude)
                            statement.bindDouble(3, loc.longitude)
                        }
                        // A point without a location stores NULL latitude and longitude instead of
                        // keeping the previous point's bindings.
                        if (loc == null) {
                            statement.bindNull(2)
                            statement.bindNull(3)
                        }
                        statement.bindLong(4, point.time)

                        val elevation = point.elevation
                        statement.bindDouble(5, elevation)

                        val hr = point.hr

                        // -1 means no heart rate value
                        if (hr != -1.0) {
                            statement.bindLong(6, hr.toLong())
                        } else {
                            statement.bindNull(6)
                        }

                        // executeInsert returns -1 on failure, so only successful rows add to the
                        // count.
                        val rowId = statement.executeInsert()
                        if (rowId != -1L) {
                            inserted += 1
                        }
                    }
                    } finally { statement.close() }
                }
                rv.putInt("count", inserted)
                return rv
            }
            else -> return super.call(method, arg, extras)
        }
    }

    companion object {

        /**
         * Match codes handed to addURI; tableForUri and query compare against them.
         */
        private val ROUTES = 0
        private val POINTS  = 1
        private val TRIP_EVENTS = 3
        private val RELATIONS = 4
        private val RROUTES = 5
        private val fromJoinClause = " FROM routes_route LEFT OUTER JOIN routes_relations ON rwgps_id = route_id"

        /**
         * Calls relations_orphan through the resolver and turns each string into a TrouteRemoteId,
         * dropping any for which make returns null; a missing result Bundle or list gives an empty
         * list.
         */
        public fun getOrphanRouteIds(): List<TrouteRemoteId> {
            val resolver = RWAppHelper.instance.contentResolver
            val result = resolver.call(Authorities.CONTENT_URI, "relations_orphan", null, null)
            if (result != null) {
                val orphanIds = result.getStringArrayList("res")
                if (orphanIds != null) {
                    val returnIds = ArrayList<TrouteRemoteId>()
                    for (id in orphanIds) {
                        val normalized = TrouteRemoteId.make(id)
                        if (normalized != null) {
                            returnIds.add(normalized)
                        }
                    }
                    return returnIds
                }
            }
            return emptyList()
        }

        /**
         * Packs the arguments under the keys unset_bit reads; a null result from the resolver is
         * reported as 0 updated rows.
         */
        public fun clearFlagBits(tripId: TrouteLocalId, start: Long, stop: Long, bit: Int): Int {
            val resolver = RWAppHelper.instance.contentResolver
            val args = Bundle(4)
            args.putString("tripId", tripId.value)
            args.putLong("start", start)
            args.putLong("stop", stop)
            args.putInt("bit", bit)
            val result = resolver.call(Authorities.CONTENT_URI, "unset_bit", null, args)

            return result?.getInt("count") ?: 0
        }

        /**
         * Sends the trip's value as the call arg, which wear_insert parses as the numeric route
         * id, and returns how many points were inserted, or 0 if no Bundle comes back.
         */
        fun insertWearPoints(tripId: TrouteLocalId, points: ArrayList<TrackPoint>): Int {
            val resolver = RWAppHelper.instance.contentResolver
            val args = Bundle(1)
            args.putParcelableArrayList("points", points)
            val result = resolver.call(Authorities.CONTENT_URI, "wear_insert", tripId.value, args)

            return result?.getInt("count") ?: 0
        }
    }
}
