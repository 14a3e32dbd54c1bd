/*
 * A location source that pushes fixes to one nullable listener until stopped.
 */
package app.tile

import android.location.Location

interface LocationProvider2 {
    fun setListener(listener: LocationListener2?)

    fun stopUpdates()

    interface LocationListener2 {
        fun onLocationChanged(location: Location)
    }
}
