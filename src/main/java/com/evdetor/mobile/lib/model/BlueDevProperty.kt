/*
 * Represents one switchable reading (HR, S, C, T or P) of a Bluetooth GATT characteristic, keyed
 * by service, characteristic and type. getPropertiesFromCharacteristic turns a discovered
 * characteristic into the readings it provides. toString and the string constructor convert a
 * property to colon-separated text and back. Equality and hashing ignore enabled, so the same
 * reading with a different switch state counts as equal.
 */
package com.evdetor.mobile.lib.model

import android.bluetooth.BluetoothGattCharacteristic
import ble.profile.CscMeasurement
import ble.profile.CyclingPowerMeasurement
import ble.profile.HeartRateMeasurement
import ble.profile.TemperatureMeasurement
import java.util.UUID

class BlueDevProperty(
    val characteristicUUID: UUID,
    val serviceUUID: UUID,
    val propertyType: BLEPropertyType,
    var enabled: Boolean
) {
    /**
     * Leaves enabled out, in line with equals and hashCode. UUIDs and enum names contain no
     * colons, so toString's output splits into four parts: service at index 0, characteristic at
     * 1, type at 2, flag at 3.
     */
    val identifier: String = "$serviceUUID:$characteristicUUID:$propertyType"

    // Parses the "service:characteristic:type:enabled" form produced by toString()
    constructor(definition: String) : this(
        UUID.fromString(definition.split(":".toRegex()).toTypedArray()[1]),
        UUID.fromString(definition.split(":".toRegex()).toTypedArray()[0]),
        BLEPropertyType.valueOf(definition.split(":".toRegex()).toTypedArray()[2]),
        "1" == definition.split(":".toRegex()).toTypedArray()[3]
    )

    enum class BLEPropertyType {
        HR,
        S,
        C,
        T,
        P
    }

    /**
     * Compares only service, characteristic and type, so toggling enabled keeps a property's place
     * in sets or maps.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as BlueDevProperty?

        if (characteristicUUID != that!!.characteristicUUID) return false
        return serviceUUID == that.serviceUUID && propertyType == that.propertyType
    }

    /**
     * Combines the same three fields as equals with the usual 31 multiplier, so equal objects hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = characteristicUUID.hashCode()
        result = 31 * result + serviceUUID.hashCode()
        result = 31 * result + propertyType.hashCode()
        return result
    }

    /**
     * Example: an enabled HR property prints as service:characteristic:HR:1. The string
     * constructor treats only "1" as enabled.
     */
    override fun toString(): String {
        return "$identifier:${if (enabled) '1' else '0'}"
    }

    companion object {

        @JvmStatic
        fun getPropertiesFromCharacteristic(characteristic: BluetoothGattCharacteristic): Array<BlueDevProperty> {
            val characteristicUUID = characteristic.uuid
            val serviceUUID = characteristic.service.uuid

            // Cycling power gives S, C and P; CSC gives S and C; heart rate gives HR; temperature
            // gives T. All start enabled, and an unmatched UUID gives an empty array.
            return if (characteristicUUID == CyclingPowerMeasurement.cyclingPowerUuid) {
                arrayOf(BlueDevProperty(characteristicUUID, serviceUUID, BLEPropertyType.S, true),
                    BlueDevProperty(characteristicUUID, serviceUUID, BLEPropertyType.C, true),
                    BlueDevProperty(characteristicUUID, serviceUUID, BLEPropertyType.P, true))
            } else if (characteristicUUID == CscMeasurement.cscUuid) {
                arrayOf(BlueDevProperty(characteristicUUID, serviceUUID, BLEPropertyType.S, true),
                    BlueDevProperty(characteristicUUID, serviceUUID, BLEPropertyType.C, true))
            } else if (characteristicUUID == HeartRateMeasurement.heartRateUuid) {
                arrayOf(BlueDevProperty(characteristicUUID, serviceUUID, BLEPropertyType.HR, true))
            } else if (characteristicUUID == TemperatureMeasurement.temperatureUuid) {
                arrayOf(BlueDevProperty(characteristicUUID, serviceUUID, BLEPropertyType.T, true))
            } else {
                emptyArray()
            }
        }
    }
}
