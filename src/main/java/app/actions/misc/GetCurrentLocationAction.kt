/*
 * Fetches the device's current location, first running a location permission request action with a
 * rationale string. Only an ActiveJobs result from that request leads to a location lookup. A
 * denied permission and a null location both fall through to a plain StartJobs result.
 */
package app.actions.misc

import actionhost.ActionHost
import android.location.Location
import app.permission.LocationPermissionRequestAction
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.service.location.LocationHelper
import kotlin.reflect.KSuspendFunction0
import nl.snp.mobile.R

class GetCurrentLocationAction(host: ActionHost) : Action(host) {
  private val performer: KSuspendFunction0<HandleResult> = ::performLocation
  override val handler: KSuspendFunction0<HandleResult> get() = performer

  private suspend fun performLocation(): HandleResult {
    val action = LocationPermissionRequestAction(host, R.string.gps_permission_find)
    val result = action.handle()
    if (result is HandleResult.ActiveJobs) {
      val location = LocationHelper.fetchCurrentLocation()
      if (location != null) {
        return LocationResult(this, location)
      }
    }
    return HandleResult.StartJobs(this)
  }

  /**
   * Carries a non-null Location; callers test for this subtype to read it.
   */
  class LocationResult(action: Action, val location: Location) : HandleResult.ActiveJobs(action)
}
