/*
 * Walks the display's pairing from the sensors list to the paired state, with the RflktDisplay
 * fake playing the device's GATT side. Each screen is opened from the intent the previous one
 * started. Two scans are fed by hand: first the add dialog's LE scanner callbacks, then the
 * pairing screen's leScan callbacks with the fake's advertising bytes. After that, the fake's
 * connect and answerUntil loops drive the exchange. Meanwhile the status text is watched through
 * none paired, searching, connecting, awaiting confirmation and currently paired.
 */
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
import com.evdetor.mobile.RflktDisplay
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
    @Test
    fun findsAndConnectsTheDisplay() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val rflkt = RflktDisplay(adapter)
        val display = rflkt.device

        // Manage sensors › add: the RFLKT found is an external device with its own pairing screen.
        val sensors = Robolectric.buildActivity(BluetoothSetupActivity::class.java).setup().get()
        shadowOf(sensors).clickMenuItem(R.id.new_device)
        shadowOf(Looper.getMainLooper()).idle()
        val add = sensors.supportFragmentManager.findFragmentByTag(AddBluetoothDeviceDialogFragment::class.java.name)!!
        // toList copies the callbacks first, so a callback that registers or removes another while
        // handling the result cannot disturb the loop.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, ScanResult(display, null, -60, 0L)) }
        shadowOf(Looper.getMainLooper()).idle()
        val found = add.requireView().findViewById<ListView>(R.id.list)
        // The display is not saved like a plain sensor. An external-device dialog follows, and
        // accepting it finishes the sensors list and starts the pairing screen.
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
        // Each scan callback gets RSSI -55 and the fake's advertising record, which carries the
        // display service's 16-bit UUID.
        shadowOf(adapter).leScanCallbacks.toList().forEach { it.onLeScan(display, -55, rflkt.advert) }
        // A short idle is enough for the status to move from searching to connecting before the
        // fake connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertEquals(app.getString(R.string.connecting), status.text.toString())

        // In range: the screen keeps the display and asks the rider to confirm on it.
        rflkt.connect()
        // Each round acknowledges descriptor writes and answers pending requests. riderAccepts is
        // still false, so the confirm request is acknowledged but never accepted, and the status
        // stops at awaiting confirmation.
        rflkt.answerUntil { status.text.toString() == app.getString(R.string.awaiting_confirmation) }
        // The pairing is stored as JSON text in a preference before the rider confirms, so keeping
        // the display does not wait for confirmation.
        val paired = AppUtils.readStringPref(app, "com.evdetor.mobile.settings.RFLKT", "")
        assertTrue(paired, paired.contains("\"sensorType\":\"DISPLAY\"") && paired.contains("00:22:D0:00:00:07"))

        // The rider confirms: the screen shows the display as paired.
        rflkt.riderAccepts = true
        // With riderAccepts true, the fake answers its own acknowledged confirm request. That
        // answer moves the screen to currently paired and turns the button into unpair.
        rflkt.answerUntil { status.text.toString() == app.getString(R.string.currently_paired) }
        assertEquals(app.getString(R.string.unpair), screen.findViewById<TextView>(R.id.the_button).text.toString())
    }
}
