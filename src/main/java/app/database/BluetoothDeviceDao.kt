/*
 * Reads and writes Bluetooth device rows through a content resolver at DevicesContract.contentUri,
 * using the query, insert, update and delete calls inherited from BaseResolverDao. Lookups select
 * by _id or device_address and turn rows into BlueDev objects through the cursor iterator; several
 * of them also filter on bdev_type "LE". Every cursor is closed by use, and a null cursor becomes
 * null, an empty array or false.
 */
package app.database

import android.content.ContentValues
import android.net.Uri
import android.provider.BaseColumns
import androidx.loader.content.CursorLoader
import app.main.RWAppHelper
import app.provider.DevicesContract
import com.evdetor.mobile.lib.model.BlueDev
import com.evdetor.mobile.lib.model.misc.iterator

object BluetoothDeviceDao : BaseResolverDao() {
    /**
     * Full projection, used wherever rows become BlueDev objects and for the loader.
     */
    private val fullColumns = arrayOf(
        BaseColumns._ID,
        "device_name",
        "device_address",
        "enabled",
        "gear_id",
        "bdev_type",
        "bdev_services",
        "circumference",
    )

    /**
     * Smaller projection without gear_id and bdev_services, used for the name lookup and the
     * existence check.
     */
    private val summaryColumns = arrayOf(
        BaseColumns._ID,
        "device_name",
        "device_address",
        "enabled",
        "bdev_type",
        "circumference",
    )

    @JvmStatic
    fun findDeviceById(id: String): BlueDev? {
        return query(DevicesContract.contentUri,
            fullColumns,
            "${BaseColumns._ID} = ?",
            arrayOf(id),
            null)?.use {
            // Returns the first matching row, or null when there is no match or the query returns
            // null.
            it.iterator { cursor -> BlueDev(cursor) }.firstOrNull()
        }
    }

    @JvmStatic
    fun findNameByAddress(address: String): String? {
        return query(DevicesContract.contentUri,
            summaryColumns,
            "device_address = ?",
            arrayOf(address),
            null)?.use {
            // The column is found by name, so it does not depend on its position in
            // summaryColumns; if several rows share the address, the first one the cursor yields
            // wins.
            it.iterator { cursor ->
                cursor.getString(cursor.getColumnIndex("device_name"))
            }.firstOrNull()
        }
    }

    @JvmStatic
    fun getEnabledLeDevices(): Array<BlueDev> {
        // Enabled is matched against "1" because a Boolean put into ContentValues is stored by
        // SQLite as 1 or 0.
        return query(DevicesContract.contentUri,
            fullColumns,
            "enabled = ? AND bdev_type = ?",
            arrayOf("1", "LE"),
            null)?.use {
            it.iterator { cursor -> BlueDev(cursor) }.toList().toTypedArray()
        } ?: arrayOf()
    }

    @JvmStatic
    fun hasLeDevice(id: String): Boolean {
        return query(DevicesContract.contentUri,
            summaryColumns,
            "${BaseColumns._ID} = ? AND bdev_type = ?",
            arrayOf(id, "LE"),
            null)?.use {
            // Only the row count is checked, so the projection does not matter here.
            it.count > 0
        } ?: false
    }

    @JvmStatic
    fun insertDevice(name: String?, address: String?, type: String?): Uri? {
        val values = ContentValues(3)
        values.put("device_name", name)
        values.put("device_address", address)
        values.put("bdev_type", type)
        // Just enable it by default.
        values.put("enabled", true)
        // Returns whatever the inherited insert returns for the new row.
        return insert(DevicesContract.contentUri, values)
    }

    @JvmStatic
    fun setEnabled(id: String, enabled: Boolean) {
        val values = ContentValues(1)
        values.put("enabled", enabled)
        update(DevicesContract.contentUri, values, "${BaseColumns._ID} = ?", arrayOf(id))
    }

    @JvmStatic
    fun updateDevice(dev: BlueDev) {
        update(DevicesContract.contentUri, dev.contentValues, "${BaseColumns._ID} = ?", arrayOf(dev.id.toString()))
    }

    fun setCircumference(address: String, value: Double) {
        val values = ContentValues(1)
        values.put("circumference", value)
        // Keyed by address, not _id, so every row with that address gets the value.
        update(DevicesContract.contentUri, values, "device_address = ?", arrayOf(address))
    }

    @JvmStatic
    fun deleteDevice(id: String) {
        delete(DevicesContract.contentUri, "${BaseColumns._ID} = ?", arrayOf(id))
    }

    @JvmStatic
    fun newDeviceLoader(): CursorLoader {
        // Lists all LE devices whether enabled or not, using the application instance as context.
        return CursorLoader(RWAppHelper.instance, DevicesContract.contentUri, fullColumns,
            "bdev_type = ?",
            arrayOf("LE"), null)
    }
}
