/*
 * The init block reads the stored address and opens an auto-reconnecting GATT link, and the
 * callback then runs a fixed chain: a connect starts service discovery, discovery enables target
 * notifications by writing the config descriptor, and that write's completion starts the battery
 * read. The battery read is held back until the write completes because Android's BluetoothGatt
 * runs one request at a time; if no write was started, the read goes at once. Notifications become
 * RadarPacket objects for onPacket. Each state, battery or packet change ends in publish(), which
 * posts a fresh snapshot of the shared fields.
 */
package com.evdetor.mobile.model.microradar

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import app.lifecycle.Shutdownable
import app.resources2.AppUtils
import com.evdetor.mobile.lib.output.SpeechEventJob
import com.evdetor.mobile.lib.output.SpeechTone
import com.evdetor.mobile.RWApp
import logging.Logger2
import nl.snp.mobile.R
import java.util.UUID

/**
 * Connects to the radar paired in RadarPairActivity (its address in the GARMIN_RADAR setting) while
 * recording, follows its target notifications and battery, and posts each change as a RadarStatus
 * for RadarView. With audio alerts on, it sounds when cars appear, when the road clears and when the
 * radar reports an error.
 */
@SuppressLint("MissingPermission")
class RadarListener : Shutdownable {
    /**
     * Null when no radar is paired, when Bluetooth is absent, and after shutdown().
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Starts at 100, so statuses sent before the first successful read show 100.
     */
    private var battery = 100
    private var state = BluetoothProfile.STATE_DISCONNECTED
    private var lastPacket: RadarPacket? = null
    /**
     * Target presence from the last non-error packet; sounds play only when it flips. Counts 0, 2,
     * 3, 0 give Detected at 2, nothing at 3, and Clear at 0.
     */
    private var hadTargets = false

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // The status argument is ignored; only newState is kept.
            state = newState
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices()
            }
            publish()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Set only when writeDescriptor accepted the request. A missing service,
            // characteristic or descriptor, or a refused write, leaves it false.
            var pending = false
            g.getService(RadarPacket.serviceUuid)?.getCharacteristic(RadarPacket.characteristicUuid)?.let {
                g.setCharacteristicNotification(it, true)
                it.getDescriptor(CLIENT_CONFIG)?.let { d ->
                    d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    pending = g.writeDescriptor(d)
                }
            }
            if (!pending) readBattery(g)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Only the client config write leads on to the battery read.
            if (d.uuid == CLIENT_CONFIG) readBattery(g)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (c.uuid == RadarPacket.batteryLevelUuid && status == BluetoothGatt.GATT_SUCCESS) {
                // A null read result keeps the previous level.
                battery = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) ?: battery
                publish()
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val data = c.value
            if (c.uuid == RadarPacket.characteristicUuid && data != null && data.isNotEmpty()) {
                onPacket(RadarPacket(data))
            }
        }
    }

    init {
        // With the empty default, the blank check below skips the connection.
        val address = AppUtils.readStringPrefApp("com.evdetor.mobile.settings.GARMIN_RADAR", "")
        val adapter = (RWApp.getApp().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        if (!address.isNullOrBlank() && adapter != null) {
            val device: BluetoothDevice = adapter.getRemoteDevice(address)
            // autoConnect is true, so Android keeps reconnecting in the background.
            gatt = device.connectGatt(RWApp.getApp(), true, callback)
        } else {
            Logger2.i("RadarListener: no radar paired or no bluetooth")
        }
        publish()
    }

    private fun onPacket(packet: RadarPacket) {
        lastPacket = packet
        // Alerts default to on while the preference is unset.
        val alerts = AppUtils.getBooleanPref(RWApp.getApp().getString(R.string.pref_radar_alerts), true)
        // Every error packet sounds an error and leaves hadTargets as it was.
        if (packet.header.isError) {
            if (alerts) SpeechEventJob.enqueue(SpeechTone.RadarError, null)
        } else {
            val hasTargets = packet.targetCount > 0
            if (alerts && hasTargets != hadTargets) {
                SpeechEventJob.enqueue(if (hasTargets) SpeechTone.RadarDetected else SpeechTone.RadarClear, null)
            }
            hadTargets = hasTargets
        }
        publish()
    }

    private fun publish() {
        RadarStatus(battery, state, lastPacket, null).enqueue()
    }

    private fun readBattery(g: BluetoothGatt) {
        // If the battery service is absent, nothing is read and battery keeps its value.
        g.getService(RadarPacket.batteryServiceUuid)?.getCharacteristic(RadarPacket.batteryLevelUuid)?.let {
            g.readCharacteristic(it)
        }
    }

    override fun shutdown() {
        // The final status below still carries the last battery level.
        gatt?.close()
        gatt = null
        state = BluetoothProfile.STATE_DISCONNECTED
        lastPacket = null
        publish()
    }

    companion object {
        /**
         * The standard Client Characteristic Configuration descriptor (0x2902).
         */
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
