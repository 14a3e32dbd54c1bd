/*
 * Parses a speed-and-cadence notification into wheel and crank counters, then derives wheel RPM,
 * speed and crank RPM from the change since the previous measurement. The public constructor reads
 * the flags and counters through GattData.readValue and drops a predecessor older than 60 seconds.
 * Only after that does it call updateWheel and updateCrank, which need this object's counters
 * already set. Whether the predecessor has consecutive events (hasConsecutive) decides whether its
 * deltas are added into this one. Subclasses use the protected no-argument constructor, do their
 * own parsing, and then call the same update methods.
 */
package ble.profile

import android.annotation.TargetApi
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

@TargetApi(18)
open class CscMeasurement protected constructor() : GattData()
{

    /**
     * updateWheel uses this to turn revolutions per second into speed.
     */
    var wheelCircumference = 0.0
    var wheelPresent = false
        protected set
    var wheelRevs: Long = 0
        protected set
    var wheelTime: Long = 0
        protected set
    var wheelRpm: Int = 0
        private set
    private var wheelRevDelta: Long = 0
    private var wheelTimeDelta: Long = 0
    var crankPresent = false
        protected set
    var crankRevs: Int = 0
        protected set
    var crankTime: Int = 0
        protected set
    var crankRpm: Int = 0
            private set
    private var crankRevDelta: Int = 0
    private var crankTimeDelta: Int = 0
    private var crankStopped = false
    var speed: Double = 0.toDouble()
        private set

    override val uuid: UUID
        get() = cscUuid

    protected fun updateCrank(mLast: CscMeasurement) {

        // If the previous measurement has no crank data, there is nothing to compare against, so
        // crank RPM stays 0.
        if (!mLast.crankPresent) return
        val wasPresent = crankPresent
        // If this packet has no crank data, it copies the previous counters, so both deltas come
        // out 0.
        if (!crankPresent) {
            crankRevs = mLast.crankRevs
            crankTime = mLast.crankTime
        }
        // A counter lower than the last one is taken as a 16-bit wrap: last 65530, now 4 gives 4 +
        // (65536 - 65530) = 10.
        crankRevDelta =
            if (crankRevs < mLast.crankRevs) crankRevs + (0x10000 - mLast.crankRevs) else crankRevs - mLast.crankRevs
        crankTimeDelta =
            if (crankTime < mLast.crankTime) crankTime + (0x10000 - mLast.crankTime) else crankTime - mLast.crankTime

        // If the previous measurement had no consecutive events, its deltas are added to these, so
        // the rate covers both intervals.
        if (wasPresent && !mLast.hasConsecutive()) {
            crankTimeDelta += mLast.crankTimeDelta
            crankRevDelta += mLast.crankRevDelta

        }
        // The first zero time delta after a consecutive run keeps the previous RPM and sets
        // crankStopped; the next zero delta drops RPM to 0.
        if (mLast.hasConsecutive() && crankTimeDelta == 0 && !mLast.crankStopped) {
            crankRpm = mLast.crankRpm
            crankStopped = true
        } else if (crankTimeDelta == 0) {
            crankRpm = 0
        } else {
            // Crank times are in 1/1024 s: 1 revolution over a delta of 1024 gives 60 * 1024 /
            // 1024 * 1 = 60.
            crankRpm = (60.0f * 1024.0f / crankTimeDelta * crankRevDelta).toInt()
        }
        // A result below 0 or above 200 is reported as 0.
        if (crankRpm < 0 || crankRpm > 200) {
            crankRpm = 0
        }

    }

    protected fun updateWheel(mLast: CscMeasurement, timeConversion: Double) {
        if (!mLast.wheelPresent) return
        val wasPresent = wheelPresent
        if (!wasPresent) {
            wheelRevs = mLast.wheelRevs
            wheelTime = mLast.wheelTime
        }
        // Wheel revolutions wrap at 32 bits, but wheel time wraps at 16 bits.
        wheelRevDelta =
            if (wheelRevs < mLast.wheelRevs) wheelRevs + (0x100000000 - mLast.wheelRevs) else wheelRevs - mLast.wheelRevs
        wheelTimeDelta =
            if (wheelTime < mLast.wheelTime) wheelTime + (0x10000 - mLast.wheelTime) else wheelTime - mLast.wheelTime
        if (wasPresent && !mLast.hasConsecutive()) {

            wheelTimeDelta += mLast.wheelTimeDelta
            wheelRevDelta += mLast.wheelRevDelta
        }
        if (wheelTimeDelta == 0L) {
            wheelRpm = 0
            speed = 0.0
        } else {
            // With timeConversion 1024, 2 revolutions over 1024 ticks give 60 * 1024 * 2 / 1024 =
            // 120 RPM.
            wheelRpm = (60 * timeConversion * wheelRevDelta / wheelTimeDelta).toInt()
            if (wheelCircumference > 0) {
                // That is revolutions per second: 1024 * 2 / 1024 = 2. With wheelCircumference
                // 2100, speed is 2100 * 2 / 1000 = 4.2. A circumference of 0 or less gives speed
                // -1.
                val mRawSpeed = timeConversion * wheelRevDelta / wheelTimeDelta
                speed = wheelCircumference * mRawSpeed / 1000.0
            } else {
                speed = -1.0
            }
            // A speed above 40 is reported as 0.
            if (speed > 40.0) speed = 0.0
        }

    }

    constructor(
        previous: GattData?,
        characteristic: BluetoothGattCharacteristic,
        wheelCircumference: Double
    ) : this() {
        this.wheelCircumference = wheelCircumference
        val flags = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8)
        var mLast: CscMeasurement? = null

        if (previous is CscMeasurement) {
            mLast = previous
        }
        // timestamp is set when this object is built, so a predecessor older than 60000 ms counts
        // as absent and no rates are derived.
        if (mLast != null && timestamp - mLast.timestamp > 60000) {
            mLast = null
        }

        // Flag bit 0 marks wheel data and bit 1 marks crank data; fields are read in wire order,
        // and each readValue advances offset.
        wheelPresent = flags and 1 != 0
        if (wheelPresent) {
            // getIntValue returns a UINT32 as a signed Int, and the mask restores the unsigned
            // value, e.g. -1 becomes 4294967295.
            wheelRevs = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT32).toLong() and 0xFFFFFFFF
            wheelTime = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16).toLong()
        }
        crankPresent = flags and 2 != 0
        if (crankPresent) {
            crankRevs = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16)
            crankTime = readValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16)
        }
        if (mLast != null) {
            updateWheel(mLast, 1024.0)
            updateCrank(mLast)

        }
    }

    companion object {
        val cscUuid: UUID = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb")
    }
}
