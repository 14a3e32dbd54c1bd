package com.evdetor.mobile.output

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import app.resources2.AppUtils
import com.evdetor.mobile.RflktDisplay
import com.evdetor.mobile.activity.recording.RecordingHost
import com.ralrevio.common.display.DisplayPage
import nl.snp.mobile.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J65: a ride recorded from the launcher with Bluetooth on and an RFLKT paired: the logger's publisher connects the
 * display, gets it confirmed, checks its ride pages onto it, shows the default page, and sends the ride's values to
 * its elements (rw_N.value of res/raw/display_cfg_rwgps_main.json) as element updates on the data-transfer point.
 */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class DisplayPublisherTest {
    @get:Rule val host = RecordingHost()

    @Test
    fun theRidesValuesReachThePairedDisplay() {
        val app = host.app
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val rflkt = RflktDisplay(adapter)
        // Paired earlier in RFLKTSetupActivity, which stores the display's connection params.
        AppUtils.writeStringPref(app, "com.evdetor.mobile.settings.RFLKT",
            """{"networkType":"BTLE","sensorType":"DISPLAY","deviceName":"RFLKT 1234","bluetoothDevice":"00:22:D0:00:00:07"}""")
        AppUtils.writeBooleanPref(app, app.getString(R.string.pref_enable_bluetooth_key), true)

        host.startFromLauncher()
        rflkt.connect()
        rflkt.riderAccepts = true
        // Confirmed, it checks its page set with the display (config hash, opcode 0x0A), which holds
        // it already; then it shows the default page (SET_PAGE 0x03, page 0).
        rflkt.answerUntil { rflkt.writesTo(0xE006).any { it[0].toInt() == 0x03 } }
        assertEquals(0x0A, rflkt.writesTo(0xE007).first()[0].toInt())

        // The ride's values go out in element updates (ELEMENTS_UPDATE 0x0B: page, count, then each element's id and
        // type with a string (3: length, text) or a decimal (5: whole part, fraction)).
        fun values(): List<String> = rflkt.writesTo(0xE007).filter { it[0].toInt() == 0x0B }.flatMap { p ->
            val out = mutableListOf<String>()
            var i = 3
            repeat(p[2].toInt()) {
                when (p[i + 1].toInt()) {
                    3 -> { out += String(p, i + 3, p[i + 2].toInt()); i += 3 + p[i + 2] }
                    5 -> { out += "${p[i + 2]}.${p[i + 3]}"; i += 4 }
                    else -> return@flatMap out
                }
            }
            out
        }
        // Time (the slot without units), speed and distance, each past zero.
        val time = Regex("\\d+:\\d\\d")
        rflkt.answerUntil(20_000) {
            host.ride(1)
            val v = values()
            v.any { it.matches(time) && it != "0:00" } && v.any { !it.matches(time) && (it.toDoubleOrNull() ?: 0.0) > 0.0 }
        }
    }

    /** A page read from a display config and written before any source is set gives the default data source (0). */
    @Test
    fun aPageWithNoSetSourceWritesTheDefaultSource() {
        val page = DisplayPage.fromJson(JSONObject("""{"key": "main"}"""))
        assertEquals(0, page.binaryRepresentationForVersion(3)[4].toInt())
    }
}
