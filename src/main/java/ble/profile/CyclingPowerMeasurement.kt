/*
 * Parses a cycling power notification: a 16-bit flag word, then instantaneous power, then optional
 * fields, each present only when its flag bit is set. Every readValue advances the shared offset,
 * so fields must be read in the fixed order of their flag bits. While predecessors have no
 * consecutive events, power is averaged across them. Wheel and crank rates reuse the
 * CscMeasurement update logic, with wheel time in 1/2048 s ticks. Only a CyclingPowerMeasurement
 * younger than 60 seconds counts as the previous sample.
 */
package ble.profile

import android.annotation.TargetApi
import android.bluetooth.BluetoothGattCharacteristic
import logging.Logger2
import java.util.UUID

@TargetApi(18)
class CyclingPowerMeasurement(
    previous: GattData?,
    characteristic: BluetoothGattCharacteristic,
    wheelCircumference: Double
) : CscMeasurement() {
    override val uuid: UUID
        get() = cyclingPowerUuid
    /**
     * Counts the samples summed into rawPower; it starts at 1 for this packet.
     */
    private var sampleCount = 1
    private var rawPower = 0.0
    var averagePower = 0
        private set
    private var pedalPowerPresent = false
    private var pedalPowerBalance = 0
    private var pedalPowerLeft = false
    private var crankTorquePresent = false
    private var accumulatedTorque: Long = 0
    private var torqueIsCrank: Boolean = false
    private var extremeForcePresent = false
    private var maxForce: Int = 0
    private var minForce: Int = 0
    private var extremeAnglePresent = false
    private var maxAngle: Int = 0
    private var minAngle: Int = 0
    private var packedPresent = false
    private var packedFirst: Int = 0
    private var packedSecond: Int = 0
    private var extraAPresent = false
    private var extraA: Int = 0
    private var extraBPresent = false
    private var extraB: Int = 0
    private var extraCPresent = false
    private var extraC: Long = 0

    init {

        Logger2.debug("Parsing Power Data. %d bytes", characteristic.value.size)
        this.wheelCircumference = wheelCircumference
        // A previous CscMeasurement that is not a power measurement is ignored.
        var mLast: CyclingPowerMeasurement? = null
        if (previous is CyclingPowerMeasurement) {
            mLast = previous
        }
        if (mLast != null && timestamp - mLast.timestamp > 60000) {
            mLast = null
        }

        // Flag bits: 0x01 pedal balance, 0x02 sets pedalPowerLeft, 0x04 accumulated torque, 0x08
        // sets torqueIsCrank, 0x10 wheel data, 0x20 crank data, 0x40 extreme forces, 0x80 extreme
        // angles, 0x100 packed pair, 0x200 to 0x800 three more 16-bit fields.
        val flags = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16)
        Logger2.debug("Flags: %d", flags)
        rawPower = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_SINT16).toDouble()
        Logger2.debug("Raw Power: %f", rawPower)
        // Sums build up along a chain of non-consecutive predecessors: a previous sum of 200 over
        // 1 sample plus 220 now gives 420 / 2 = 210.
        if (mLast != null && !mLast.hasConsecutive()) {
            rawPower += mLast.rawPower
            sampleCount += mLast.sampleCount
        }
        averagePower = (rawPower / sampleCount).toInt()
        Logger2.debug("Power: %d", averagePower)
        pedalPowerPresent = 0 != flags and 0x01
        if (pedalPowerPresent) {

            // The balance is a single unsigned byte.
            pedalPowerBalance = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8)
            pedalPowerLeft = 0 != flags and 0x02
            Logger2.debug(
                "Pedal Power Balance: %d isLeft %b",
                pedalPowerBalance,
                pedalPowerLeft
            )
        }
        crankTorquePresent = 0 != flags and 0x04
        if (crankTorquePresent) {

            // This is a 16-bit unsigned counter stored as Long; nothing here takes a delta from
            // it.
            accumulatedTorque = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16).toLong()
            torqueIsCrank = 0 != flags and 0x08
            Logger2.debug(
                "Accumulated Torque: %d isCrank %b",
                accumulatedTorque,
                torqueIsCrank
            )
        }
        wheelPresent = 0 != flags and 0x10
        if (wheelPresent) {

            // The mask undoes the sign of a UINT32 that getIntValue returned as an Int.
            wheelRevs = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT32).toLong() and 0xFFFFFFFF
            wheelTime = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16).toLong()

        }
        crankPresent = 0 != flags and 0x020
        if (crankPresent) {

            crankRevs = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16)
            crankTime = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16)

        }
        if (mLast != null) {
            // Here wheel time is in 1/2048 s, so 2 revolutions over 2048 ticks give 120 RPM;
            // updateCrank keeps its own 1/1024 s scale.
            updateWheel(mLast, 2048.0)
            updateCrank(mLast)
        }

        Logger2.debug("Wheel Revs: %d Wheel RPM: %d", wheelRevs, wheelRpm)
        Logger2.debug("Crank Revs: %d Crank RPM: %d", crankRevs, crankRpm)
        extremeForcePresent = 0 != flags and 0x40
        if (extremeForcePresent) {

            // Extreme forces and angles are signed 16-bit pairs, with the maximum read first.
            maxForce = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_SINT16)
            minForce = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_SINT16)
            Logger2.debug("Max Force %d, Min Force: %d", maxForce, minForce)

        }
        extremeAnglePresent = 0 != flags and 0x80
        if (extremeAnglePresent) {

            maxAngle = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_SINT16)
            minAngle = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_SINT16)

        }

        packedPresent = 0 != flags and 0x100
        if (packedPresent) {
            // Reads four bytes but advances offset by three. Bits 0-11 give packedFirst and
            // bits 12-23 give packedSecond. Past the end, both are 0.
            var packed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset)?.toLong() ?: 0L
            offset += 3
            // Example: packed 0x123456 gives packedFirst 0x456 and packedSecond 0x123.
            packedFirst = (packed and 0xFFF).toInt()
            packedSecond = ((packed shr 12) and 0xFFF).toInt()

        }

        extraAPresent = 0 != flags and 0x200
        // Each of the last three optional fields is 16 bits unsigned; a field past the end of the
        // value reads as 0 and does not move offset.
        if (extraAPresent) {
            extraA = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16)
        }
        extraBPresent = 0 != flags and 0x400
        if (extraBPresent) {
            extraB = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16)

        }
        extraCPresent = 0 != flags and 0x800
        if (extraCPresent) {
            extraC = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16).toLong()

        }

    }

    companion object {
        val cyclingPowerUuid: UUID = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb")
    }
}
