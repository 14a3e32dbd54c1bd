/*
 * Two flows are tested end to end: pairing a radar from Settings, then riding with it. Settings is
 * opened at pref_radar and starts RadarPairActivity. Pressing pair begins a BLE scan, and a scan
 * result is handed to every registered scan callback. The test then checks that the radar's
 * address is saved and that the pair and unpair buttons have swapped. Next a recording is started
 * with Bluetooth enabled. The test waits for the logger to open a GATT connection to the radar,
 * gives that connection the radar's service, reports the link as connected and sends one targets
 * notification. Finally it polls the recording screen's radar view until its drawn background has
 * the approaching-cars colour.
 */
package com.evdetor.mobile.model.microradar

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import app.resources2.AppUtils
import com.evdetor.mobile.activity.SettingsActivity
import com.evdetor.mobile.activity.recording.RecordingHost
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import java.util.UUID

/**
 * J63: Settings › Set up radar pairs the radar a scan finds; a ride recorded from the launcher then connects to it,
 * and the recording screen's radar view shows the cars it reports.
 */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class RadarPairActivityTest {
    /**
     * RecordingHost provides the app, the launcher start, the recording screen and the polling
     * waitUntil used below.
     */
    @get:Rule val host = RecordingHost()

    @Test
    fun pairsTheRadarAndShowsApproachingCars() {
        val app = host.app
        // BLE scanning on Android needs the fine location permission, and the adapter must be
        // enabled before the scan starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)

        // A plain Activity serves as the caller, so the intent that SettingsActivity.start fires
        // can be read back from its shadow.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        SettingsActivity.start(caller, "pref_radar")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // The pair screen is built from the intent that Settings itself started, so the test
        // follows the real route from the radar preference.
        val screen = Robolectric.buildActivity(RadarPairActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        screen.findViewById<View>(R.id.pair).performClick()
        // Idling the main looper lets the click's scan start before any result is delivered.
        shadowOf(Looper.getMainLooper()).idle()
        val radar = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        // The result is delivered to a copy of the registered callbacks.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, ScanResult(radar, null, -50, 0L)) }
        shadowOf(Looper.getMainLooper()).idle()
        // The paired address is stored in this preference; the empty default would mean no radar
        // is paired.
        assertEquals("C0:FF:EE:00:00:01", AppUtils.readStringPrefApp("com.evdetor.mobile.settings.GARMIN_RADAR", ""))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.unpair).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.pair).visibility)

        // Recording with Bluetooth on: the logger connects to the radar, which reports two cars.
        AppUtils.writeBooleanPref(app, app.getString(R.string.pref_enable_bluetooth_key), true)
        host.startFromLauncher()
        // The logger connects asynchronously after the recording starts, so the GATT connection is
        // polled for.
        host.waitUntil("the radar connection") { shadowOf(radar).bluetoothGatts.isNotEmpty() }
        val gatt: BluetoothGatt = shadowOf(radar).bluetoothGatts.single()
        val service = BluetoothGattService(RadarPacket.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val targets = BluetoothGattCharacteristic(RadarPacket.characteristicUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // This is the standard Client Characteristic Configuration Descriptor, which a client
        // writes to turn on notifications.
        targets.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        service.addCharacteristic(targets)
        shadowOf(gatt).addDiscoverableService(service)
        // The connection is reported only after the service is discoverable on this GATT
        // connection.
        shadowOf(radar).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Header 0x00 (no error), then two cars of 3 bytes each.
        targets.value = byteArrayOf(0x00, 1, 40, 20, 2, 90, 10)
        // The notification is handed to the logger's GATT callback directly, as the stack would
        // deliver it.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, targets)

        // The radar view on the screen is painted in the colour of approaching cars.
        val view = host.screen.findViewById<View>(R.id.radar_view)
        assertEquals(View.VISIBLE, view.visibility)
        val cars = app.getColor(R.color.radar_cars)
        // The view is drawn onto a Robolectric canvas, and the paint colour of the first rectangle
        // drawn is read as its background.
        fun background(): Int {
            val canvas = Canvas()
            view.draw(canvas)
            return Shadow.extract<ShadowLegacyCanvas>(canvas).getDrawnRect(0).paint.color
        }
        // The view repaints asynchronously after the packet arrives, so the colour is polled.
        host.waitUntil("cars on the radar view") { background() == cars }
    }
}
