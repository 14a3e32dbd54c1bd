/*
 * Creates and migrates the photo database at schema version 6. onUpgrade runs one step per version
 * in ascending order and each step adds a single column, so upgrading from 1 to 6 applies all five
 * steps and upgrading from 4 applies only the last two. onCreate builds the full table directly,
 * so its column list has to match the result of the upgrade chain.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class PhotoDbHelper(context: Context) : BaseDbHelper(context, "photos.db", null, 6) {
    companion object {
        const val TABLE_NAME = "photos_photo"
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL("ALTER TABLE ${TABLE_NAME} ADD COLUMN status INTEGER;")
        }
        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL("ALTER TABLE ${TABLE_NAME} ADD COLUMN remote_id INTEGER;")
        }
        if (oldVersion < 4 && newVersion >= 4) {
            db.execSQL("ALTER TABLE ${TABLE_NAME} ADD COLUMN remote_p_id INTEGER;")
        }
        if (oldVersion < 5 && newVersion >= 5) {
            db.execSQL("ALTER TABLE ${TABLE_NAME} ADD COLUMN taken_at INTEGER;")
        }
        if (oldVersion < 6 && newVersion >= 6) {
            // The default fills parent_type with 'trip' for rows that already exist at upgrade
            // time.
            db.execSQL("ALTER TABLE ${TABLE_NAME} ADD COLUMN parent_type TEXT DEFAULT 'trip';")
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTable = "CREATE TABLE IF NOT EXISTS ${TABLE_NAME} (_id INTEGER PRIMARY KEY, routes_id INTEGER, annotation TEXT, latitude DOUBLE, longitude DOUBLE, uri TEXT, status INTEGER, remote_id INTEGER, taken_at INTEGER, remote_p_id INTEGER, parent_type TEXT);"

        db.execSQL(createTable)
    }
}
