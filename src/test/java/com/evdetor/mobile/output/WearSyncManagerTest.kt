/*
 * A WearSyncManager is registered, and the test checks that it publishes exactly one configuration
 * data item for the watch. A heart-rate control message then goes through
 * PhoneWearListenerService. The manager must then report itself enabled and write 142 into a row
 * under heart_rate. A START control message must then start RWLoggingService in the Warmup state.
 * The manager is shut down at the end.
 */
package com.evdetor.mobile.output

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import app.storage.RecordingStateChecks
import app.track.ExtraKeys
import com.evdetor.mobile.core.Constants.WearControlCommands
import com.evdetor.mobile.service.PhoneWearListenerService
import com.evdetor.mobile.service.RWLoggingService
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WatchSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

/** J69: while recording, the watch's settings mirror and its heart rate is logged; its START starts recording. */
@RunWith(RobolectricTestRunner::class)
class WearSyncManagerTest {
    @Test
    fun watchHeartRateIsLoggedAndStartStartsRecording() {
        val app = RuntimeEnvironment.getApplication()
        // As the logger thread does when it adds its announcers.
        val wear = WearSyncManager()
        // Register publishes the configuration, and idling the main looper lets that write finish
        // before the data items are queried.
        wear.register()
        shadowOf(Looper.getMainLooper()).idle()
        val conf = Wearable.getDataClient(app).getDataItems(Uri.parse("wear://*/rwgps/conf"), DataClient.FILTER_LITERAL).result
        assertEquals(1, conf.count)

        val service = Robolectric.buildService(PhoneWearListenerService::class.java).create().get()
        // Five bytes: the command's ordinal, then 142 as a 4-byte int in ByteBuffer's default
        // big-endian order.
        val heartRate = ByteBuffer.allocate(5).put(WearControlCommands.HEART_RATE.ordinal.toByte()).putInt(142).array()
        service.onMessageReceived(WatchSide.message("/rwgps/control", heartRate))
        shadowOf(Looper.getMainLooper()).idle()
        // The manager counts as enabled once the watch has sent a heart rate.
        assertTrue(wear.isEnabled())
        val row = ContentValues()
        wear.populate(row)
        assertEquals(142, row.getAsInteger("heart_rate"))

        // START carries only the command byte.
        service.onMessageReceived(WatchSide.message("/rwgps/control", byteArrayOf(WearControlCommands.START.ordinal.toByte())))
        val started = shadowOf(app).nextStartedService
        assertEquals(RWLoggingService::class.java.name, started.component?.className)
        // A default of -1 makes a missing state extra fail this check.
        assertEquals(RecordingStateChecks.Warmup.code, started.getIntExtra(ExtraKeys.EXTRA_STATE, -1))
        // Shutdown releases what register set up.
        wear.shutdown()
    }
}
