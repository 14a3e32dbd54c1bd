/*
 * Creates and migrates the local SQLite file that holds routes, route points, trip events and
 * route relations, at schema version 16. onCreate builds each table from the companion's strings
 * at its newest shape. onUpgrade replays, in ascending order, each version step above the old
 * version and at or below the new one, so an older file gains only the columns added since its
 * version. The last step also removes stored route sync markers from shared preferences.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.edit
import app.main.RWAppHelper

/**
 * 16 is the schema number onUpgrade climbs to. A new migration needs both a new step in onUpgrade
 * and a raised number here.
 */
class RoutesDatabaseHelper(context: Context) : BaseDbHelper(context, "routes.db", null, 16) {

    /**
     * A brand-new database skips onUpgrade. Every column that a later step adds must therefore
     * already appear in these statements, or fresh installs would lack it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_ROUTES_ROUTE)
        db.execSQL(CREATE_ROUTES_POINT)
        // Same definition as the version 14 step. IF NOT EXISTS lets either statement run against
        // a file that already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS trip_events (" +
                "_id INTEGER PRIMARY KEY, " +
                "trip_id INTEGER, " +
                "timestamp INTEGER, " +
                "event_name TEXT, " +
                "event_data TEXT);")
        db.execSQL(CREATE_ROUTES_RELATIONS)
        // The index leads with route_type, so it serves filters on route_type alone or on
        // route_type with rwgps_id. It lacks IF NOT EXISTS, so it may run only once per file: here
        // for new files, or in the version 15 step for upgraded ones.
        db.execSQL("CREATE INDEX ttidx ON routes_route( route_type,rwgps_id);")
    }

    /**
     * Each block tests oldVersion < N && newVersion >= N. Going from 3 to 16 runs the steps for 4,
     * 6, 7, 8, 10, 11, 12, 13, 14, 15 and 16 in order, while going from 10 to 11 runs only step
     * 11. Versions 5 and 9 have no block. ADD COLUMN leaves existing rows with NULL in each new
     * column.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2 && newVersion >= 2) {
            // Upgrade to version 2, add calories to routes.
            db.execSQL("ALTER TABLE routes_route ADD COLUMN calories INTEGER;")
        }
        if (oldVersion < 3 && newVersion >= 3) {
            // Upgrade to version 3, add elevation gain to routes.
            db.execSQL("ALTER TABLE routes_route ADD COLUMN ele_gain INTEGER;")
        }
        if (oldVersion < 4 && newVersion >= 4) {
            // Upgrade to version 4, add elevation loss and remoteId to routes.
            db.execSQL("ALTER TABLE routes_route ADD COLUMN ele_loss INTEGER;")
            db.execSQL("ALTER TABLE routes_route ADD COLUMN remote_route_id INTEGER;")
        }
        if (oldVersion < 6 && newVersion >= 6) {
            // Upgrade to version 6, add visibility and gear id to routes.
            db.execSQL("ALTER TABLE routes_route ADD COLUMN visibility INTEGER;")
            db.execSQL("ALTER TABLE routes_route ADD COLUMN gear_id INTEGER;")
        }
        if (oldVersion < 7 && newVersion >= 7) {
            // Upgrade to version 7, add temp, power and speed
            db.execSQL("ALTER TABLE routes_point ADD COLUMN temp DOUBLE;")
            db.execSQL("ALTER TABLE routes_point ADD COLUMN power DOUBLE;")
            db.execSQL("ALTER TABLE routes_point ADD COLUMN speed DOUBLE;")
        }
        if (oldVersion < 8 && newVersion >= 8) {
            // Upgrade to version 8, add wheel and crank revolutions and wheel circumference
            db.execSQL("ALTER TABLE routes_point ADD COLUMN wheelr INTEGER;")
            db.execSQL("ALTER TABLE routes_point ADD COLUMN crankr INTEGER;")
            db.execSQL("ALTER TABLE routes_route ADD COLUMN circumfrence DOUBLE;")
        }
        if (oldVersion < 10 && newVersion >= 10) {
            // Upgrade to version 10 add barometer
            db.execSQL("ALTER TABLE routes_point ADD COLUMN baro DOUBLE;")
        }

        if (oldVersion < 11 && newVersion >= 11) {
            // Upgrade to version 11 add updated_at
            db.execSQL("ALTER TABLE routes_route ADD COLUMN updated_at LONG;")

            // Upgrade to version 11 add flags
            db.execSQL("ALTER TABLE routes_route ADD COLUMN flags INTEGER;")
        }

        if (oldVersion < 12 && newVersion >= 12) {
            db.execSQL("ALTER TABLE routes_route ADD COLUMN metadata BLOB;")
        }

        if (oldVersion < 13 && newVersion >= 13) {
            db.execSQL("ALTER TABLE routes_route ADD COLUMN privacy_code TEXT;")
        }

        if (oldVersion < 14 && newVersion >= 14) {
            db.execSQL("ALTER TABLE routes_point ADD COLUMN flags INTEGER;")
            // Adds the trip events table to files older than version 14. The text matches the
            // onCreate statement.
            db.execSQL("CREATE TABLE IF NOT EXISTS trip_events (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "trip_id INTEGER, " +
                    "timestamp INTEGER, " +
                    "event_name TEXT, " +
                    "event_data TEXT);")
        }

        if (oldVersion < 15 && newVersion >= 15) {
            // The legacy string declares the same columns as CREATE_ROUTES_RELATIONS. Because it
            // is separate, editing the fresh-install string doesn't change what this step builds.
            db.execSQL(CREATE_ROUTES_RELATIONS_LEGACY)
            db.execSQL("CREATE INDEX ttidx ON routes_route( route_type,rwgps_id);")
        }

        // Besides the new column, this step removes every preference key that contains the sync
        // marker text. Keys that merely include it inside a longer name are removed too.
        if (oldVersion < 16 && newVersion >= 16) {
            db.execSQL("ALTER TABLE routes_route ADD COLUMN has_course_points INTEGER;")

            // Drop the stored last route sync markers.
            val prefs = RWAppHelper.instance.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE)
            prefs.edit {
                // Reads the key set from prefs.all while removals go to the editor. The edit block
                // applies them only after the loop, so the map being read doesn't change during
                // iteration.
                for (entry in prefs.all.entries) {
                    if (entry.key.contains("com.evdetor.mobile.settings.LAST_RROUTE_SYNC")) {
                        remove(entry.key)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Fresh-install route schema. It already carries every column the upgrade steps add to
         * routes_route, from calories and ele_gain through metadata, privacy_code and
         * has_course_points.
         */
        private val CREATE_ROUTES_ROUTE = "CREATE TABLE IF NOT EXISTS routes_route (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "route_name TEXT, " +
                "route_status INTEGER, " +
                "route_type INTEGER, " +
                "sync_date LONG, " +
                "rwgps_id INTEGER, " +
                "rwuser_id INTEGER, " +
                "locality TEXT, " +
                "distance INTEGER, " +
                "created_at LONG, " +
                "started_at LONG, " +
                "updated_at LONG," +
                "calories INTEGER, " +
                "ele_gain INTEGER, " +
                "ele_loss INTEGER, " +
                "visibility INTEGER, " +
                "gear_id INTEGER, " +
                "remote_route_id INTEGER, " +
                "circumfrence DOUBLE, " +
                "privacy_code TEXT, " +
                "has_course_points INTEGER, " +
                "flags INTEGER, " +
                "metadata BLOB" +
                ");"

        /**
         * Already holds each point column the upgrades add: temp, power, speed, wheelr, crankr,
         * baro and flags. route_id declares no foreign key, so removing a route leaves its points
         * in place at the database level.
         */
        private val CREATE_ROUTES_POINT = "CREATE TABLE IF NOT EXISTS routes_point (" +
                "_id INTEGER PRIMARY KEY, " +
                "route_id INTEGER, " +
                "sequence INTEGER, " +
                "latitude DOUBLE, " +
                "longitude DOUBLE, " +
                "timestamp LONG, " +
                "altitude DOUBLE, " +
                "event INTEGER, " +
                "heart_rate INTEGER, " +
                "cadence INTEGER, " +
                "accuracy DOUBLE, " +
                "temp DOUBLE, " +
                "power DOUBLE, " +
                "speed DOUBLE, " +
                "wheelr INTEGER, " +
                "crankr INTEGER, " +
                "baro DOUBLE," +
                "flags INTEGER" +
                ");"

        /**
         * Used only by onCreate. Upgraded files get the same table from the legacy string in step
         * 15.
         */
        private val CREATE_ROUTES_RELATIONS = "CREATE TABLE IF NOT EXISTS routes_relations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER, " +
                "user_id INTEGER, " +
                "route_id INTEGER, " +
                "action TEXT, " +
                "created_at LONG" +
                ");"

        private val CREATE_ROUTES_RELATIONS_LEGACY = "CREATE TABLE IF NOT EXISTS routes_relations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER, " +
                "user_id INTEGER, " +
                "route_id INTEGER, " +
                "action TEXT, " +
                "created_at LONG" +
                ");"
    }
}
