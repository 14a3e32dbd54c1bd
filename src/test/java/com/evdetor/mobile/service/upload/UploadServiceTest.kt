package com.evdetor.mobile.service.upload

import app.api.ServerRule
import android.content.ContentValues
import app.database.PhotoStore
import app.database.TrouteDao
import app.provider.PhotosContract
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.LocalPhoto.PhotoStatus
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.provider.RoutesProvider
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import providers.Authorities

/**
 * J46: a trip recorded on the phone and saved (awaiting upload) goes to the server stand-in: UploadService, which the
 * home screen starts, runs the trip uploader, and the local trip takes the server's id; photos left out of a saved ride
 * are deleted on the server.
 */
@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun uploadsRecordedTrip() {
        rule.signIn()
        // A local trip with three fixes, saved the way a finished recording leaves it.
        val localId = TrouteDao.createLocalTrip()!!
        val points = arrayListOf(
            TrackPoint(LatLng(52.0, 5.0), 5f).apply { time = 1_700_000_000_000 },
            TrackPoint(LatLng(52.001, 5.0), 5f).apply { time = 1_700_000_030_000 },
            TrackPoint(LatLng(52.002, 5.0), 5f).apply { time = 1_700_000_060_000 },
        )
        assertEquals(3, RoutesProvider.insertWearPoints(localId, points))
        TrouteDao.updateWithDefaults(localId)

        val stored = upload(localId)
        assertEquals(3, stored.getAsJsonArray("track_points").size())
        assertEquals(stored.get("id").asString, TrouteDao.findById(localId)!!.id!!.value)
    }

    @Test
    fun wheelCountDropoutIsNotCountedTwice() {
        rule.signIn()
        // Fixes 111 m apart from a 2 m wheel; the middle one lost its wheel count, as the sensor logger leaves a stale one.
        val localId = TrouteDao.createLocalTrip()!!
        for ((i, revs) in listOf(0L, null, 111L).withIndex()) {
            RuntimeEnvironment.getApplication().contentResolver.insert(Authorities.POINT_CONTENT_URI, ContentValues().apply {
                put("route_id", localId.value); put("latitude", 52.0 + 0.001 * i); put("longitude", 5.0)
                put("timestamp", 1_700_000_000_000 + 30_000L * i); put("flags", 0); put("wheelr", revs)
            })
        }
        TrouteDao.updateWithDefaults(localId)
        TrouteDao.updateCircumference(localId, 2000.0)

        val points = upload(localId).getAsJsonArray("track_points")
        assertEquals(222.4, points.last().asJsonObject.get("d").asDouble, 1.0)
    }

    @Test
    fun photoRemovalGoesPastOneTheServerRefusesAndKeepsOneItCouldNotReach() {
        val ann = rule.signIn()
        val pier = rule.server.store().add("photos", JsonObject().apply { addProperty("caption", "Pier") }, ann.id).get("id").asString
        // Photos left out of a saved live-logged ride: one the server no longer has (404), then one it has.
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val trip = TrouteDao.createLocalTrip()!!
        val unpick = { remoteId: String ->
            resolver.insert(PhotosContract.contentUri, ContentValues().apply {
                put("uri", "file:///sdcard/DCIM/$remoteId.jpg"); put("status", PhotoStatus.TO_REMOVE.ordinal)
                put("remote_p_id", remoteId); put("routes_id", trip.value)
            })
        }
        unpick("999"); unpick(pier)
        MapsTestHost.online()
        val runUploads = {
            val service = Robolectric.buildService(UploadService::class.java).create()
            rule.waitUntil { shadowOf(service.get()).isStoppedBySelf }
            service.destroy()
        }
        runUploads()
        assertEquals(listOf<JsonObject>(), rule.server.store().list("photos"))
        assertEquals(0, PhotoStore.countByStatus(PhotoStatus.TO_REMOVE))

        // The server out of reach: the removal waits for the next run.
        rule.server.stop()
        unpick("1000")
        runUploads()
        assertEquals(1, PhotoStore.countByStatus(PhotoStatus.TO_REMOVE))
    }

    private fun upload(localId: TrouteLocalId): JsonObject {
        TrouteDao.setStatus(localId, TrouteStatus.AwaitingUpload)
        val app = RuntimeEnvironment.getApplication()
        MapsTestHost.online()
        Robolectric.buildActivity(RWGPSDashActivity::class.java).setup()
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == UploadService::class.java.name }
        Robolectric.buildService(UploadService::class.java, start).create().startCommand(0, 1)
        rule.waitUntil { TrouteDao.findById(localId)?.status == TrouteStatus.Synced }
        return rule.server.store().list("trips").single()
    }
}
