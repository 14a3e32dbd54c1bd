package app.route.save

import android.widget.EditText
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.service.upload.UploadService
import app.maps.prefs.CameraMove
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J33: a planned route saved from the planner's save form is stored and uploaded to the server (POST /routes/mobile_create.json). */
@RunWith(RobolectricTestRunner::class)
class RouteSaverTest {
    @Test
    fun savedRouteReachesTheServer() {
        val server = MapsTestHost.startSignedIn()
        try {
            val activity = Robolectric.buildActivity(RoutePlanningActivity::class.java).setup().get()
            MapsTestHost.waitUntil("the planner") { RoutePlanningActivity.getContextManager(activity) != null }
            val manager = RoutePlanningActivity.getContextManager(activity)!!
            RoutePlanningActivity.getMapModel(activity).cameraCommands.trySend(CameraMove(LatLng(45.52, -122.68), 14.0, false))
            val mapView = MapsTestHost.mapView(activity.window.decorView)
            MapsTestHost.waitUntil("the map laid out") { mapView.width > 0 && manager.map.getCurrentZoom() == 14.0 }
            MapsTestHost.longPress(mapView, mapView.width * 0.3f, mapView.height * 0.3f)
            MapsTestHost.waitUntil("the start point") { manager.editor.startPoint != null }
            MapsTestHost.longPress(mapView, mapView.width * 0.7f, mapView.height * 0.6f)
            MapsTestHost.waitUntil("the routed segment") { manager.editor.segments.size == 1 }

            activity.saveRoute()
            MapsTestHost.waitUntil("the save form") { activity.findViewById<EditText>(R.id.editTitle) != null }
            activity.findViewById<EditText>(R.id.editTitle).setText("Morning loop")
            activity.findViewById<android.view.View>(R.id.buttonSave).performClick()

            val app = shadowOf(RuntimeEnvironment.getApplication())
            MapsTestHost.waitUntil("the upload service start") { app.peekNextStartedService() != null }
            val intent = app.nextStartedService
            assertEquals(UploadService::class.java.name, intent.component?.className)
            Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1)
            MapsTestHost.waitUntil("the route on the server") {
                server.store().list("routes").any { it.get("name")?.asString == "Morning loop" }
            }
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
