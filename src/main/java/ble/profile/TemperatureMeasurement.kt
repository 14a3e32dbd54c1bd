/*
 * Reads a temperature as a FLOAT-format value starting at byte 1, after the byte at offset 0, and
 * exposes it as a JVM field.
 */
package ble.profile

import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

class TemperatureMeasurement(characteristic: BluetoothGattCharacteristic) : GattData()
{

    override val uuid: UUID
        get() = temperatureUuid

    @JvmField
    var temperature: Float = 0.toFloat()

    init
    {
        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
        temperature = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 1)
    }

    companion object
    {
        val temperatureUuid: UUID = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb")
    }
}
