/*
 * Takes the sensors list through add, edit and delete, using Robolectric's Bluetooth shadows and
 * the device DAO. Location permission and an enabled adapter are set first. Each screen is reached
 * by feeding the intent the previous one started into the next buildActivity. A scan result pushed
 * into the registered LE scan callbacks fills the add dialog. Picking that result saves the
 * device, and the id in its DeviceId extra is used to check the DAO after each later step. The
 * list view and the first row view are kept and reused across the steps.
 */
package com.evdetor.mobile.activity

import com.evdetor.mobile.AppHost
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.evdetor.mobile.dialog_fragment.AddBluetoothDeviceDialogFragment
import app.database.BluetoothDeviceDao
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J61: Settings › Manage sensors lists the saved BLE sensors; one found by a scan is added, its row opens its settings
 * screen (saved from there), then it is deleted.
 */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class BluetoothSetupActivityTest {
    @Test
    fun addsAScannedSensorAndDeletesIt() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)

        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        SettingsActivity.start(caller, "pref_sensors")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val screenController = Robolectric.buildActivity(BluetoothSetupActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
        val screen = screenController.get()
        val list = screen.findViewById<ListView>(R.id.list)
        // A visible add prompt shows that the empty list has loaded. It is checked again, now
        // gone, once a sensor is saved.
        AppHost.waitUntil { screen.findViewById<View>(R.id.add_prompt).visibility == View.VISIBLE }

        shadowOf(screen).clickMenuItem(R.id.new_device)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = screen.supportFragmentManager
            .findFragmentByTag(AddBluetoothDeviceDialogFragment::class.java.name) as AddBluetoothDeviceDialogFragment
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("HRM Pro")
        // Every registered scan callback gets the same result: callback type 1, RSSI -60 and no
        // scan record. The dialog should therefore list one device.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, ScanResult(device, null, -60, 0L)) }
        shadowOf(Looper.getMainLooper()).idle()

        val found = dialog.requireView().findViewById<ListView>(R.id.list)
        assertEquals(1, found.adapter.count)
        // This single click both saves the device and starts its configuration screen, as the next
        // checks show.
        found.performItemClick(found.adapter.getView(0, null, found), 0, 0L)
        val config = shadowOf(screen).nextStartedActivity
        assertEquals(BluetoothDeviceConfigurationActivity::class.java.name, config.component?.className)
        val id = config.getStringExtra("DeviceId")!!
        assertEquals("00:11:22:33:44:55", BluetoothDeviceDao.findDeviceById(id)!!.address)

        // The list fills only after the save, so it is polled instead of read at once.
        AppHost.waitUntil { list.adapter.count == 1 }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.add_prompt).visibility)
        val row = list.adapter.getView(0, null, list)
        assertEquals("HRM Pro", row.findViewById<TextView>(R.id.title).text.toString())

        // Back on the list (the screen was covered by the settings screen), the saved sensor's row opens its settings
        // screen again: the search status, the enabled box, save.
        screenController.pause().resume()
        // The row view built earlier is passed as the clicked view, together with the adapter's
        // item id for position 0.
        list.performItemClick(row, 0, list.adapter.getItemId(0))
        val settingsIntent = shadowOf(screen).nextStartedActivity
        assertEquals(id, settingsIntent.getStringExtra("DeviceId"))
        val sensor = Robolectric.buildActivity(BluetoothDeviceConfigurationActivity::class.java, settingsIntent).setup().get()
        assertTrue(AppHost.texts(sensor.window.decorView).contains(sensor.getString(R.string.searching_device)))
        // Unchecking enabled and saving should finish the screen and store enabled as false, which
        // the DAO read below confirms.
        sensor.findViewById<CheckBox>(R.id.enabled).isChecked = false
        sensor.findViewById<View>(R.id.save).performClick()
        assertTrue(sensor.isFinishing)
        assertEquals(false, BluetoothDeviceDao.findDeviceById(id)!!.enabled)

        // The delete button of the row view built earlier removes the record, after which the DAO
        // returns null for the id.
        row.findViewById<View>(R.id.delete).performClick()
        AppHost.waitUntil { list.adapter.count == 0 }
        assertEquals(null, BluetoothDeviceDao.findDeviceById(id))
    }
}
