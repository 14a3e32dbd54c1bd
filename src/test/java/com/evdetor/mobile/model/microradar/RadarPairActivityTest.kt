package com.evdetor.mobile.model.microradar

import com.evdetor.mobile.AppHost
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.view.View
import app.resources2.AppUtils
import com.evdetor.mobile.activity.SettingsActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** J63: Settings › Set up radar pairs the radar a scan finds; while recording its cars reach the radar view. */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class RadarPairActivityTest {
    @Test
    fun pairsTheRadarAndShowsApproachingCars() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)

        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        SettingsActivity.start(caller, "pref_radar")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val screen = Robolectric.buildActivity(RadarPairActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        screen.findViewById<View>(R.id.pair).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val radar = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, ScanResult(radar, null, -50, 0L)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("C0:FF:EE:00:00:01", AppUtils.readStringPrefApp("com.evdetor.mobile.settings.GARMIN_RADAR", ""))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.unpair).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.pair).visibility)

        // Recording with a paired radar: the logger starts a RadarListener; the radar view takes its statuses.
        val statuses = mutableListOf<RadarStatus>()
        val view = object : AsyncRequestHandler() {
            fun onRequestOk(r: RadarStatus) { statuses.add(r) }
        }
        view.register(RadarStatus.defaultTag)
        val listener = RadarListener()
        val gatt: BluetoothGatt = shadowOf(radar).bluetoothGatts.single()
        val service = BluetoothGattService(RadarPacket.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val targets = BluetoothGattCharacteristic(RadarPacket.characteristicUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        targets.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        service.addCharacteristic(targets)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(radar).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

        // Header 0x00 (no error), then two cars of 3 bytes each.
        targets.value = byteArrayOf(0x00, 1, 40, 20, 2, 90, 10)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, targets)
        AppHost.waitUntil { statuses.any { it.targets.size == 2 } }
        val last = statuses.last()
        assertTrue(last.connected)
        assertEquals(2, last.targets.size)
        listener.shutdown()
        view.unRegister()
    }
}
