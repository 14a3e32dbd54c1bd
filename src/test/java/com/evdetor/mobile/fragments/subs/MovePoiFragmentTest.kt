package com.evdetor.mobile.fragments.subs

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.recording.RecordingHost
import com.evdetor.mobile.dialog_fragment.EditPoiDialogFragment
import com.evdetor.mobile.dialog_fragment.PoiDialogFragment
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.mapbox.geojson.Point
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J42: while riding, a premium rider adds a POI at the current position (Add POI); a long press on it on the record
 * map opens its dialog, from which it is edited, moved with a long press on the map (MovePoiFragment) and removed; the
 * trip's POIs follow each step.
 */
@RunWith(RobolectricTestRunner::class)
class MovePoiFragmentTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val host = RecordingHost()

    @Test
    fun addEditMoveAndRemoveAPoiWhileRiding() {
        rule.server.store().signUp("ann@example.org", "secret12", "Ann").accountLevel = 2
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        host.startFromLauncher()
        val screen = host.screen
        host.ride(4)
        host.waitUntil("a position and stats") { screen.tripViewModel.location.value != null && screen.tripViewModel.rideStats != null }
        val trip = host.trip
        fun pois() = TrouteFull.loadPOICache(trip)

        /** Types [name] into the POI editor and saves. */
        fun saveEditor(name: String) {
            AppHost.idle()
            val editor = screen.supportFragmentManager.findFragmentByTag("RouteLoggingActivity.EditPOI") as EditPoiDialogFragment
            val dialog = editor.dialog as AlertDialog
            dialog.findViewById<EditText>(R.id.title)!!.setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppHost.idle()
        }

        /** A long press on the POI the map shows on the live track opens its dialog; taps an action. */
        fun poiAction(action: Int) {
            val poi = EditPoiDialogFragment.getCurrentTroute()!!.pois.single()
            val map = MapsTestHost.mapView(screen.window.decorView)
            val at = map.getMapboxMap().pixelForCoordinate(Point.fromLngLat(poi.lng, poi.lat))
            MapsTestHost.longPress(map, at.x.toFloat(), at.y.toFloat())
            AppHost.idle()
            val dialog = (screen.supportFragmentManager.findFragmentByTag("RouteLoggingActivity.ViewPOI") as PoiDialogFragment).dialog!!
            dialog.findViewById<View>(action).performClick()
            AppHost.idle()
        }

        // Add at the current position.
        shadowOf(screen).clickMenuItem(R.id.add_poi)
        saveEditor("Water")
        val added = pois().single()
        assertEquals("Water", added.n)
        assertEquals(screen.tripViewModel.location.value!!.latitude, added.lat, 1e-9)

        // Edit its name.
        poiAction(R.id.edit)
        saveEditor("Fountain")
        assertEquals("Fountain", pois().single().n)

        // Move: a long press on the map picks the new place, then confirm.
        poiAction(R.id.move)
        val move = screen.supportFragmentManager.findFragmentById(R.id.bottom_attach) as MovePoiFragment
        val map = MapsTestHost.mapView(screen.window.decorView)
        MapsTestHost.longPress(map, map.width / 4f, map.height / 4f)
        move.requireView().findViewById<View>(R.id.confirm).performClick()
        AppHost.idle()
        val moved = pois().single()
        assertEquals("Fountain", moved.n)
        assertNotEquals(added.lat, moved.lat, 1e-9)

        // Remove.
        poiAction(R.id.remove)
        assertTrue(pois().isEmpty())
    }
}
