/*
 * Holds a battery level read as the unsigned first byte of the characteristic value; uuid returns
 * the fixed UUID kept in the companion object.
 */
package ble.profile

import android.annotation.TargetApi
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

@TargetApi(18)
class BatteryLevel(characteristic: BluetoothGattCharacteristic) : GattData() {

    val level: Int = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)

    override val uuid: UUID
        get() = batteryUuid

    companion object {
        val batteryUuid: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    }

}
