package com.evdetor.mobile.output

import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.provider.RoutesProvider
import com.evdetor.mobile.service.upload.UploadService
import nl.snp.mobile.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * J50: with "publish to Google Fit" on, a ride the upload queue sends to the server is then handed to Google Fit as a
 * cycling session. Fit is not here (its stand-in has no signed-in account), so the insert is refused: FitPublisher
 * logs the failure and the upload stands.
 */
@RunWith(RobolectricTestRunner::class)
class FitPublisherTest {
    @Test
    fun uploadedRideIsHandedToFit() {
        val server = MapsTestHost.startSignedIn()
        try {
            MapsTestHost.online()
            val app = RuntimeEnvironment.getApplication()
            AppUtils.writeBooleanPref(app, app.getString(R.string.pref_publish_to_fit_key), true)
            val localId = TrouteDao.createLocalTrip()!!
            val points = arrayListOf(
                TrackPoint(LatLng(52.0, 5.0), 5f).apply { time = 1_700_000_000_000 },
                TrackPoint(LatLng(52.001, 5.0), 5f).apply { time = 1_700_000_030_000 },
                TrackPoint(LatLng(52.002, 5.0), 5f).apply { time = 1_700_000_060_000 },
            )
            RoutesProvider.insertWearPoints(localId, points)
            TrouteDao.updateWithDefaults(localId)

            Robolectric.buildService(UploadService::class.java, AppUtils.newActivityIntent(UploadService::class.java)).create()

            MapsTestHost.waitUntil("the ride on the server") { server.store().list("trips").size == 1 }
            // FitPublisher logs a refused session and goes on with the next ride.
            MapsTestHost.waitUntil("Fit's answer") {
                ShadowLog.getLogs().any { it.msg.startsWith("innerPublish: Failed to submit session: ") }
            }
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
