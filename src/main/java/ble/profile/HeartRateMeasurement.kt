/*
 * Reads a heart rate whose width depends on the first byte: with flag bit 0 set a 16-bit value
 * follows, otherwise an 8-bit one, read unsigned just after the flag byte.
 */
package ble.profile

import android.annotation.TargetApi
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

@TargetApi(18)
class HeartRateMeasurement(characteristic: BluetoothGattCharacteristic) : GattData()
{
    val heartRate: Int

    override val uuid: UUID
        get() = heartRateUuid

    init {

        val flag = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8)
        val format: Int
        if (flag and 0x01 != 0) {
            format = BluetoothGattCharacteristic.FORMAT_UINT16
        } else {
            format = BluetoothGattCharacteristic.FORMAT_UINT8
        }
        heartRate = readValue(characteristic, format)
    }

    companion object {
        val heartRateUuid: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    }
}
