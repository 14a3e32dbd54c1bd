package com.evdetor.mobile.output

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import app.metrics.data.FormattedData
import app.resources2.AppUtils
import com.evdetor.mobile.RflktDisplay
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J65: while recording, the publisher connects the paired RFLKT, gets it confirmed, checks its ride
 * pages onto the display, shows the default page, and sends a ride value to its element (rw_0.value of
 * res/raw/display_cfg_rwgps_main.json) as an element update on the data-transfer point.
 */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class DisplayPublisherTest {
    @Test
    fun connectsThePairedDisplayAndShowsARideValue() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val rflkt = RflktDisplay(adapter)
        // Paired earlier in RFLKTSetupActivity, which stores the display's connection params.
        AppUtils.writeStringPref(app, "com.evdetor.mobile.settings.RFLKT",
            """{"networkType":"BTLE","sensorType":"DISPLAY","deviceName":"RFLKT 1234","bluetoothDevice":"00:22:D0:00:00:07"}""")

        // As the logger thread does when Bluetooth is on and an RFLKT is paired.
        val names = mutableListOf<String>()
        val publisher = DisplayPublisher(app, object : DisplayPublisher.DisplayHost {
            override fun showSensorName(name: String) { names.add(name) }
            override fun isPaused() = false
        })
        rflkt.connect()
        rflkt.riderAccepts = true
        // Confirmed, it checks its page set with the display (config hash, opcode 0x0A), which holds
        // it already; then it shows the default page (SET_PAGE 0x03, page 0).
        rflkt.answerUntil { rflkt.writesTo(0xE006).any { it[0].toInt() == 0x03 } }
        assertEquals(listOf("RFLKT 1234"), names)
        assertEquals(0x0A, rflkt.writesTo(0xE007).single()[0].toInt())
        assertEquals(listOf(0x03, 0, 0), rflkt.writesTo(0xE006).last().map { it.toInt() })

        publisher.onMetricUpdated(FormattedData("12.3", "mph"), 0)
        // "12.3" goes out as VALUE_DECIMAL8 (5): whole part 12, fraction 3, in an ELEMENTS_UPDATE (0x0B).
        val decimal = listOf<Byte>(5, 12, 3)
        rflkt.answerUntil { rflkt.writesTo(0xE007).any { it[0].toInt() == 0x0B && it.toList().windowed(3).contains(decimal) } }
        publisher.shutdown()
    }
}
