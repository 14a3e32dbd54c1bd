// Stands in for the Mapbox Maps SDK's location component (com.mapbox.maps.plugin.locationcomponent):
// while enabled it takes fixes and bearings from its LocationProvider and keeps the last of each for
// the puck, which the viewport's follow state tracks.
package com.mapbox.maps.plugin.locationcomponent

import android.animation.ValueAnimator
import android.content.Context
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.MapPlugin
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettings
import java.util.concurrent.CopyOnWriteArrayList

interface LocationConsumer {
    fun onLocationUpdated(vararg location: Point, options: (ValueAnimator.() -> Unit)? = null)
    fun onBearingUpdated(vararg bearing: Double, options: (ValueAnimator.() -> Unit)? = null)
    fun onPuckLocationAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit)
    fun onPuckBearingAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit)
}

interface LocationProvider {
    fun registerLocationConsumer(locationConsumer: LocationConsumer)
    fun unRegisterLocationConsumer(locationConsumer: LocationConsumer)
}

class LocationComponentPlugin internal constructor() : MapPlugin {
    private val settings = LocationComponentSettings()
    private var provider: LocationProvider? = null
    private var registered: LocationProvider? = null

    /** The puck's last location and bearing; null until a provider has given one. */
    var lastLocation: Point? = null
        private set
    var lastBearing: Double? = null
        private set

    internal val puckListeners = CopyOnWriteArrayList<() -> Unit>()

    private val consumer = object : LocationConsumer {
        override fun onLocationUpdated(vararg location: Point, options: (ValueAnimator.() -> Unit)?) {
            location.lastOrNull()?.let {
                lastLocation = it
                puckListeners.forEach { l -> l() }
            }
        }

        override fun onBearingUpdated(vararg bearing: Double, options: (ValueAnimator.() -> Unit)?) {
            bearing.lastOrNull()?.let {
                lastBearing = it
                puckListeners.forEach { l -> l() }
            }
        }

        override fun onPuckLocationAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit) {}
        override fun onPuckBearingAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit) {}
    }

    var enabled: Boolean
        get() = settings.enabled
        set(value) = updateSettings { enabled = value }

    val locationPuck get() = settings.locationPuck

    fun getSettings(): LocationComponentSettings = settings

    fun updateSettings(block: LocationComponentSettings.() -> Unit) {
        settings.block()
        connect()
    }

    fun setLocationProvider(locationProvider: LocationProvider) {
        provider = locationProvider
        connect()
    }

    fun getLocationProvider(): LocationProvider? = provider

    /** The consumer listens to the current provider exactly while the component is enabled. */
    private fun connect() {
        val wanted = provider.takeIf { settings.enabled }
        if (registered != wanted) {
            registered?.unRegisterLocationConsumer(consumer)
            registered = wanted
            wanted?.registerLocationConsumer(consumer)
        }
    }
}

val MapView.location: LocationComponentPlugin get() = getPlugin(Plugin.MAPBOX_LOCATION_COMPONENT_PLUGIN_ID)!!

/** The SDK's default puck; its images are the SDK's drawables, which aren't here. */
@JvmOverloads
fun LocationComponentPlugin.createDefault2DPuck(context: Context, withBearing: Boolean = false): LocationPuck2D = LocationPuck2D()
