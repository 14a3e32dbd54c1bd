package com.evdetor.mobile.service

import com.evdetor.mobile.AppHost
import android.net.Uri
import android.os.Looper
import app.database.TrouteDao
import com.evdetor.mobile.core.async.AsyncJobExecutor
import com.evdetor.mobile.lib.model.troutes.TrouteMetadata
import com.evdetor.mobile.service.upload.UploadService
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WatchSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/** J70: a ride the watch synced is stored as a local trip for upload, then removed from the watch. */
@RunWith(RobolectricTestRunner::class)
class PhoneWearListenerServiceTest {
    @Test
    fun importsAWatchRide() {
        val app = RuntimeEnvironment.getApplication()
        // The app is running: its screens have started the job executor that enqueued jobs run on.
        AsyncJobExecutor.getInstance()
        val service = Robolectric.buildService(PhoneWearListenerService::class.java).create().get()
        val track = """[{"y":45.52,"x":-122.68,"t":1000,"h":120},{"y":45.53,"x":-122.68,"t":1010,"h":125}]"""
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(track.toByteArray()) } }.toByteArray()

        service.onDataChanged(WatchSide.syncRide(app, "/rwgps/rides/1", gz))

        val rides = Uri.parse("wear://*/rwgps/rides")
        val client = Wearable.getDataClient(app)
        AppHost.waitUntil { client.getDataItems(rides, DataClient.FILTER_PREFIX).result.count == 0 }
        // The trip waits for the upload service, which takes the next one awaiting upload.
        assertEquals(1, TrouteDao.awaitingTripsCount)
        val trip = TrouteDao.nextTripId!!
        val metadata = TrouteMetadata(trip, null)
        assertEquals("wearable", metadata.deviceType.value)
        assertEquals("true", metadata.autoSave.value)
        assertEquals(UploadService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
