/*
 * Drives BTLESensorManager against Robolectric's Bluetooth shadows in three rides. The first
 * builds the manager directly, feeds a scan result for the saved address, simulates a GATT
 * connection with the heart-rate service, and reads the notified value back through populate into
 * a ContentValues row. The other two start a recording through RecordingHost with the Bluetooth
 * preference on. One checks the TOOLS tab's status strip when the saved sensor is never found. The
 * other checks that storing a radar address mid-ride still leaves a single GATT connection to the
 * heart-rate sensor.
 */
package com.evdetor.mobile.lib.service.sensors.btle

import com.evdetor.mobile.AppHost
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.ContentValues
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import app.resources2.AppUtils
import com.evdetor.mobile.activity.recording.LoggingTabManager
import com.evdetor.mobile.activity.recording.RecordingHost
import com.google.android.material.tabs.TabLayout
import nl.snp.mobile.R
import app.database.BluetoothDeviceDao
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * J62: a saved BLE heart-rate sensor is scanned for, connected while recording, and its values logged; Record › TOOLS
 * shows its status.
 */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class BTLESensorManagerTest {
    @get:Rule val host = RecordingHost()

    @Test
    fun connectsSavedHeartRateSensorAndLogsIt() {
        val app = RuntimeEnvironment.getApplication()
        // Grants the two runtime permissions that Bluetooth scanning and connecting require on
        // Android 12 and later.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The scan result below uses this same address, and the status assertion expects this
        // name.
        BluetoothDeviceDao.insertDevice("HRM", "00:11:22:33:44:55", "LE")

        // As the logger thread does when Bluetooth sensors are enabled; it then ticks once a second.
        val manager = BTLESensorManager(Handler(Looper.getMainLooper()))
        val statuses = mutableListOf<String>()
        // Collects each status string the manager reports; after the first tick the test expects
        // exactly one, the saved sensor's name.
        val statusListener = BTLESensorManager.StatusListener { statuses.add(it) }
        manager.addStatusListener(statusListener)
        manager.start()
        assertEquals(true, manager.isEnabled())

        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Hands the found device to every registered scan callback; -60 and 0L only fill the
        // ScanResult constructor's rssi and timestamp.
        scanner.scanCallbacks.forEach { it.onScanResult(1, ScanResult(device, null, -60, 0L)) }
        // The status assertion depends on this tick after the scan result. The connection itself
        // happens on the sensor thread, so the test polls for a gatt rather than checking at once.
        manager.tick()
        assertEquals(listOf("HRM"), statuses)
        AppHost.waitUntil { shadowOf(device).bluetoothGatts.isNotEmpty() }
        Thread.sleep(100) // the sensor thread marks itself Connecting once connectGatt returns

        // The sensor: heart-rate service with its measurement and the notification descriptor.
        val gatt: BluetoothGatt = shadowOf(device).bluetoothGatts[0]
        val service = BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val measurement = BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        val config = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)
        measurement.addDescriptor(config)
        service.addCharacteristic(measurement)
        shadowOf(gatt).addDiscoverableService(service)
        // The service is added before the connection is reported, so a discovery that follows the
        // connection can find it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        val callback = shadowOf(gatt).gattCallback
        // Reports the notification descriptor write as successful, completing the setup before a
        // measurement arrives.
        callback.onDescriptorWrite(gatt, config, BluetoothGatt.GATT_SUCCESS)

        // In the heart-rate measurement format a flags byte of zero means the rate follows as one
        // unsigned byte, so 72 is the expected reading.
        measurement.value = byteArrayOf(0x00, 72)
        callback.onCharacteristicChanged(gatt, measurement)
        val row = ContentValues()
        // Copies the manager's latest readings into the row, where the heart rate is expected
        // under the heart_rate key.
        manager.populate(row)
        assertEquals(72, row.getAsInteger("heart_rate"))
        // This test created the manager itself, so it also stops it.
        manager.shutdown()
    }

    @Test
    fun toolsStripShowsAllSensorsDisconnectedInTheVeryPoorColour() {
        val app = host.app
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        BluetoothDeviceDao.insertDevice("HRM", "00:11:22:33:44:55", "LE")
        // With this preference on before the recording starts, the ride's logger creates the
        // sensor manager instead of the test.
        AppUtils.writeBooleanPref(app, app.getString(R.string.pref_enable_bluetooth_key), true)
        host.startFromLauncher()

        // The saved sensor is never found, so none of the known sensors is connected.
        val tabs = host.screen.findViewById<TabLayout>(R.id.v_tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == LoggingTabManager.LoggingTab.TOOLS }.select()
        // A lambda rather than a value, so each check looks the strip up again on the current
        // screen.
        val strip = { host.screen.findViewById<TextView>(R.id.v_ble_status) }
        host.waitUntil("the sensor status") { strip()?.text?.toString() == app.getString(R.string.n_is_disconnected, "HRM") }
        // The cast fails the test if the strip's background is not a ColorDrawable.
        assertEquals(app.getColor(R.color.livelog_update_verypoor), (strip().background as ColorDrawable).color)
    }

    @Test
    fun pairingARadarMidRideKeepsOneSensorManager() {
        val app = host.app
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        BluetoothDeviceDao.insertDevice("HRM", "00:11:22:33:44:55", "LE")
        AppUtils.writeBooleanPref(app, app.getString(R.string.pref_enable_bluetooth_key), true)
        host.startFromLauncher()

        // The sensor is found and connected; then the rider pairs a radar (Settings › Set up radar stores its address).
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Calls the callbacks on a copy of the list, so the calls work even if the list changes
        // while they run.
        val found = { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, ScanResult(device, null, -60, 0L)) } }
        // Each attempt reports the device found and rides one step, until the heart-rate sensor
        // has a GATT connection.
        host.waitUntil("the sensor connection") { found(); host.ride(1); shadowOf(device).bluetoothGatts.isNotEmpty() }
        // Stores the radar address under this settings key, as pairing a radar does.
        AppUtils.writeStringPrefApp("com.evdetor.mobile.settings.GARMIN_RADAR", "C0:FF:EE:00:00:01")
        host.waitUntil("the radar connection") { shadowOf(adapter.getRemoteDevice("C0:FF:EE:00:00:01")).bluetoothGatts.isNotEmpty() }

        // The ride goes on and the sensor keeps turning up in scans: it stays connected once.
        repeat(5) { found(); host.ride(1) }
        // Five more scan hits after the radar is added must not open a second connection: exactly
        // one gatt on the heart-rate device shows a single manager kept handling it.
        assertEquals(1, shadowOf(device).bluetoothGatts.size)
    }
}
