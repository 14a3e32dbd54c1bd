/*
 * Fake location source that, once started, publishes a new Location each second to a StateFlow. It
 * runs on the owner's lifecycleScope, using the Default dispatcher, so the loop also ends when
 * that owner is destroyed. stop cancels the loop.
 */
package app.location

import android.location.Location
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.service.location.LocationHelper
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TestLocationHelper(owner: LifecycleOwner) : LocationHelper.LocationSource {
    companion object {
        private val DEFAULT_POSITION = LatLng(45.52843, -122.642936)
    }

    private val scope = owner.lifecycleScope
    private val locations = MutableStateFlow<Location?>(null)
    private var job: Job? = null

    override fun start() {
        // Calling start while a loop is active does nothing. After stop or after the minute runs
        // out, it starts again from the default position.
        if (job?.isActive != true) {
            // Drifts away from the default position in a random direction for one minute.
            job = scope.launch(Dispatchers.Default) {
                var pos = DEFAULT_POSITION
                // The angle is chosen once per run, so the drift keeps one direction.
                val angle = Math.random() * 2 * Math.PI
                // The deadline uses the wall clock and is checked before each emission, so a run
                // emits about sixty locations.
                val end = System.currentTimeMillis() + 60000
                while (isActive && System.currentTimeMillis() <= end) {
                    locations.value = Location("fake")
                        .also {
                            it.accuracy = 8f
                            it.time = System.currentTimeMillis()
                            it.latitude = pos.latitude
                            it.longitude = pos.longitude
                            it.altitude = 50.0
                        }
                    // Each step scales with the current coordinate, not a fixed distance. At
                    // latitude 45.52843 with sin(angle) = 1, the latitude grows about 0.0000455
                    // per tick. Because longitude is negative there, it moves opposite to the sign
                    // of cos(angle).
                    pos = LatLng(
                        pos.latitude + pos.latitude * sin(angle) * 0.000001,
                        pos.longitude + pos.longitude * cos(angle) * 0.000001
                    )
                    delay(1000)
                }
            }
        }
    }

    override fun getLocations(): StateFlow<Location?> = locations.asStateFlow()

    override fun stop() {
        job?.cancel()
    }
}
