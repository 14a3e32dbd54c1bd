package com.evdetor.mobile.output

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import app.metrics.data.FormattedData
import app.resources2.AppUtils
import com.evdetor.mobile.RflktDisplay
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J65 (values): a ride value reaches the RFLKT as an element update (ELEMENTS_UPDATE on the
 * data-transfer point) for the rw_0.value element of res/raw/display_cfg_rwgps_main.json.
 */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class DisplayPublisherValuesTest {
    @Test
    fun pushesARideValue() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val rflkt = RflktDisplay(adapter)
        AppUtils.writeStringPref(app, "com.evdetor.mobile.settings.RFLKT",
            """{"networkType":"BTLE","sensorType":"DISPLAY","deviceName":"RFLKT 1234","bluetoothDevice":"00:22:D0:00:00:07"}""")
        val publisher = DisplayPublisher(app, object : DisplayPublisher.DisplayHost {
            override fun showSensorName(name: String) {}
            override fun isPaused() = false
        })
        rflkt.connect()
        rflkt.riderAccepts = true
        rflkt.answerUntil { rflkt.writesTo(0xE006).any { it[0].toInt() == 0x03 } }

        publisher.onMetricUpdated(FormattedData("12.3", "mph"), 0)
        // "12.3" goes out as VALUE_DECIMAL8 (5): whole part 12, fraction 3.
        val decimal = listOf<Byte>(5, 12, 3)
        rflkt.answerUntil { rflkt.writesTo(0xE007).any { it[0].toInt() == 0x0B && it.toList().windowed(3).contains(decimal) } }
        publisher.shutdown()
    }
}
