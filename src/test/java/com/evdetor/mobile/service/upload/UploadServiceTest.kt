package com.evdetor.mobile.service.upload

import app.api.ServerRule
import app.database.TrouteDao
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.jobs.net.troutes.TripSaveRequest
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteUploadInfo
import com.evdetor.mobile.lib.provider.RoutesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J46: a trip recorded on the phone goes to the server stand-in. The upload queue's trip uploader
 * (TrouteUploader, run by UploadService) sends it with TripSaveRequest; the service and uploader
 * are still out of the build, so this drives the same request the uploader builds.
 */
@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun uploadsRecordedTrip() {
        rule.signIn()
        // A local trip with three fixes, stored the way a finished recording leaves it.
        val localId = TrouteDao.createLocalTrip()!!
        val points = arrayListOf(
            TrackPoint(LatLng(52.0, 5.0), 5f).apply { time = 1_700_000_000_000 },
            TrackPoint(LatLng(52.001, 5.0), 5f).apply { time = 1_700_000_030_000 },
            TrackPoint(LatLng(52.002, 5.0), 5f).apply { time = 1_700_000_060_000 },
        )
        assertEquals(3, RoutesProvider.insertWearPoints(localId, points))
        TrouteDao.updateWithDefaults(localId)

        val request = TripSaveRequest(localId, TrouteUploadInfo.loadFromDB(localId)!!, false)
        request.doWork()

        assertNull(request.error)
        assertTrue(request.isHttpOk)
        assertEquals(3, request.body.pointCount)
        // About 222 m between the first and the last fix.
        assertEquals(222.0, request.body.lastDist, 2.0)

        val stored = rule.server.store().list("trips").single()
        assertEquals(3, stored.getAsJsonArray("track_points").size())
        val remoteId = request.remoteTripId
        assertNotNull(remoteId)
        assertEquals(stored.get("id").asString, remoteId!!.value)

        val local = TrouteDao.findById(localId)!!
        assertEquals(remoteId, local.id)
        assertEquals(TrouteStatus.Synced, local.status)
        assertNotNull(TrouteDao.findByRemoteId(remoteId, Troute.Type.Trip))
    }
}
