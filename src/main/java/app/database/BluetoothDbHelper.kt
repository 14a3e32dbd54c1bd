/*
 * Creates and migrates the SQLite file for Bluetooth devices at schema version 2; onCreate builds
 * the complete current table, while onUpgrade only adds what older files lack.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class BluetoothDbHelper(context: Context) : BaseDbHelper(context, "bluetoothdevices.db", null, 2) {
    companion object {
        const val TABLE_NAME = "blu_devs"
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTable = "CREATE TABLE IF NOT EXISTS ${TABLE_NAME} (_id INTEGER PRIMARY KEY, device_name TEXT, device_address TEXT, enabled INTEGER, gear_id INTEGER, bdev_type TEXT, bdev_services TEXT, circumference DOUBLE);"

        db.execSQL(createTable)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // For example, an upgrade from 1 to 2 adds circumference; files created at version 2
        // already have it.
        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL("ALTER TABLE ${TABLE_NAME} ADD COLUMN circumference DOUBLE;")
        }
    }
}
