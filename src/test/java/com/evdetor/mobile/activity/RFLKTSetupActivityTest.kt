package com.evdetor.mobile.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.resources2.AppUtils
import com.evdetor.mobile.dialog_fragment.AddBluetoothDeviceDialogFragment
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** J64: an RFLKT picked in Manage sensors opens its pairing screen, which finds the display, connects, keeps it and asks for confirmation. */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class RFLKTSetupActivityTest {
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun uuid(code: Int) = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code))

    @Test
    fun findsAndConnectsTheDisplay() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val display = adapter.getRemoteDevice("00:22:D0:00:00:07")
        shadowOf(display).setName("RFLKT 1234")

        // Manage sensors › add: the RFLKT found is an external device with its own pairing screen.
        val sensors = Robolectric.buildActivity(BluetoothSetupActivity::class.java).setup().get()
        shadowOf(sensors).clickMenuItem(R.id.new_device)
        shadowOf(Looper.getMainLooper()).idle()
        val add = sensors.supportFragmentManager.findFragmentByTag(AddBluetoothDeviceDialogFragment::class.java.name)!!
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, ScanResult(display, null, -60, 0L)) }
        shadowOf(Looper.getMainLooper()).idle()
        val found = add.requireView().findViewById<ListView>(R.id.list)
        found.performItemClick(found.adapter.getView(0, null, found), 0, 0L)
        shadowOf(Looper.getMainLooper()).idle()
        val external = sensors.supportFragmentManager
            .findFragmentByTag("com.evdetor.mobile.dialog_fragment.AddBluDevDialogFragment.ExternalDialog") as DialogFragment
        (external.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sensors.isFinishing)

        val screen = Robolectric.buildActivity(RFLKTSetupActivity::class.java, shadowOf(sensors).nextStartedActivity).setup().get()
        val status = screen.findViewById<TextView>(R.id.status_text)
        assertEquals(app.getString(R.string.none_paired), status.text.toString())

        // Search: the display advertises the display service (0xEE02).
        screen.findViewById<TextView>(R.id.the_button).performClick()
        assertEquals(app.getString(R.string.searching), status.text.toString())
        val advert = byteArrayOf(0x02, 0x01, 0x06, 0x03, 0x03, 0x02, 0xEE.toByte())
        shadowOf(adapter).leScanCallbacks.toList().forEach { it.onLeScan(display, -55, advert) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertEquals(app.getString(R.string.connecting), status.text.toString())
        waitUntil { shadowOf(display).bluetoothGatts.isNotEmpty() }

        // The display's services: display and data-transfer control points, the connection control point.
        val gatt: BluetoothGatt = shadowOf(display).bluetoothGatts[0]
        val service = BluetoothGattService(uuid(0xEE02), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (code in listOf(0xE006, 0xE007, 0xE009)) {
            val c = BluetoothGattCharacteristic(uuid(code),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE or BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
            c.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), 0))
            service.addCharacteristic(c)
        }
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(display).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        val callback = shadowOf(gatt).gattCallback
        // The display answers each notification/indication set-up; on connecting it asks the rider to confirm.
        waitUntil {
            for (c in service.characteristics) for (d in c.descriptors) callback.onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS)
            status.text.toString() == app.getString(R.string.awaiting_confirmation)
        }
        val paired = AppUtils.readStringPref(app, "com.evdetor.mobile.settings.RFLKT", "")
        assertTrue(paired, paired.contains("\"sensorType\":\"DISPLAY\"") && paired.contains("00:22:D0:00:00:07"))
        assertEquals(app.getString(R.string.awaiting_confirmation), status.text.toString())
    }
}
