/*
 * Base for parsed characteristic values. Subclasses read fields one after another through
 * readValue, which moves a shared offset cursor. Each instance keeps its creation time and a count
 * of consecutive duplicate events, which subclasses check through hasConsecutive.
 */
package ble.profile

import android.annotation.TargetApi
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

abstract class GattData {

    private var eventCount = 0
    protected var offset = 0
    val timestamp: Long = System.currentTimeMillis()


    fun hasConsecutive(): Boolean {
        return eventCount > 0
    }

    fun countExceeds(threshold: Int): Boolean {
        return eventCount > threshold
    }

    abstract val uuid: UUID

    @TargetApi(18)
    fun readValue(characteristic: BluetoothGattCharacteristic, format: Int): Int {
        // Out of range, getIntValue returns null, so 0 is returned and offset stays where it is;
        // FORMAT_UINT16 advances it by 2.
        val value = characteristic.getIntValue(format, offset)
        if (value != null) {
            offset += GattData.Companion.maskNibble(format)
        }
        return value ?: 0
    }


    fun recordEvent(duplicate: Boolean) {
        if (duplicate) {
            eventCount++
        } else {
            eventCount = 0
        }
    }

    companion object {
        // The low nibble of a format constant is its size in bytes
        private fun maskNibble(format: Int): Int {
            return format and 0x0F
        }
    }

}
