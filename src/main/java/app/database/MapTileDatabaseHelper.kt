/*
 * Creates and migrates the SQLite schema for a tile table whose database file sits at a path
 * resolved through CacheDirs. A fresh database goes through onCreate, which builds the full
 * version-3 table and its indexes in one step. An existing database goes through onUpgrade
 * instead, which runs each version step in ascending order, so a version-1 database receives both
 * the index change and the new blob column.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.provider.TilesContract
import com.evdetor.mobile.lib.util.CacheDirs
import java.io.File

class MapTileDatabaseHelper(context: Context) :
    BaseDbHelper(context, getDatabasePath(context), null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_SQL)
        db.execSQL(INDEX_XYZ_SQL)
        db.execSQL(INDEX_TILE_SQL)
        db.execSQL(INDEX_ACCESSED_SQL)
    }

    /**
     * Each step is guarded by oldVersion < n && newVersion >= n, so an upgrade from 1 to 3 runs
     * both blocks in order and an upgrade from 2 to 3 runs only the second.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2 && newVersion >= 2) {
            // The three single-column indexes are dropped before INDEX_XYZ_SQL recreates the
            // lookup as one composite index on x, y and z.
            db.execSQL("DROP INDEX map_tiles_tile_x")
            db.execSQL("DROP INDEX map_tiles_tile_y")
            db.execSQL("DROP INDEX map_tiles_tile_z")
            db.execSQL(INDEX_XYZ_SQL)
        }

        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL(ADD_BLOB_COLUMN_SQL)
            db.execSQL(INDEX_ACCESSED_SQL)
        }
    }

    companion object {
        private const val DATABASE_NAME = "map_tiles.db"
        private const val VERSION = 3

        /**
         * getDatabasePath is derived from this same File, so the helper opens exactly the file
         * this method returns.
         */
        fun getDatabaseFile(context: Context): File =
            CacheDirs.resolveFile(context, "databases", DATABASE_NAME, true)

        fun getDatabasePath(context: Context) = getDatabaseFile(context).absolutePath

        private val CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS ${TilesContract.table} (_id INTEGER PRIMARY KEY, " +
                "${TilesContract.columnX} INTEGER, ${TilesContract.columnY} INTEGER, " +
                "${TilesContract.columnZ} INTEGER, ${TilesContract.columnT} INTEGER, ${TilesContract.columnData} BLOB, " +
                "${TilesContract.columnKeep} INTEGER, ${TilesContract.columnTimestamp} INTEGER, ${TilesContract.columnEtag} TEXT);"

        private val INDEX_TILE_SQL = "CREATE INDEX map_tiles_tile_t ON ${TilesContract.table} ( ${TilesContract.columnT} );"

        private val INDEX_XYZ_SQL = "CREATE INDEX map_tiles_tile_xyz ON ${TilesContract.table} ( ${TilesContract.columnX}, ${TilesContract.columnY}, ${TilesContract.columnZ});"

        private val INDEX_ACCESSED_SQL = "CREATE INDEX map_tiles_tile_accessed ON ${TilesContract.table} ( ${TilesContract.columnTimestamp} );"

        /**
         * This column definition must match the data column in CREATE_TABLE_SQL, so upgraded and
         * freshly created databases end up with the same schema.
         */
        private val ADD_BLOB_COLUMN_SQL = "ALTER TABLE ${TilesContract.table} ADD COLUMN ${TilesContract.columnData} BLOB"
    }
}
