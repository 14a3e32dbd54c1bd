/*
 * Adapts a LocationProvider2 source into a Mapbox location provider. It listens to the source,
 * keeps the last fix and a bearing, and pushes both to every registered consumer. It starts from
 * the app's current position, so a consumer gets a point as soon as it registers, before any
 * update arrives. The first registration sets it as the source's listener, and removing the last
 * consumer stops the source's updates.
 */
package com.evdetor.mobile.fragments.maps

import android.location.Location
import app.tile.LocationProvider2
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.locationcomponent.LocationConsumer
import com.mapbox.maps.plugin.locationcomponent.LocationProvider
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.UnitConstants

class RWLocationProvider(private val source: LocationProvider2) : LocationProvider, LocationProvider2.LocationListener2 {
    private var pointCount: Int
    private val consumers = ArrayList<LocationConsumer>(2)

    private var lastLocation: Location
    /**
     * Bearing in degrees from the last moving fix; it starts at 0 and keeps its old value while
     * speed is missing or below the threshold.
     */
    private var bearing = 0.0

    init {
        lastLocation = Location("").apply {
            RWApp.getApp().getCurrentLatLng().let {
                latitude = it.latitude
                longitude = it.longitude
            }
        }
        pointCount = 1
    }

    fun notifyConsumers() {
        consumers.forEach {
            it.onLocationUpdated(*arrayOf(
                Point.fromLngLat(lastLocation.longitude, lastLocation.latitude))
            )
            it.onBearingUpdated(*doubleArrayOf(bearing))
        }
    }

    override fun onLocationChanged(location: Location) {
        if (location.hasSpeed() && location.speed >= UnitConstants.MOVING_SPEED_THRESHOLD)
            bearing = lastLocation.bearingTo(location).toDouble()

        lastLocation = location
        notifyConsumers()
    }

    override fun registerLocationConsumer(locationConsumer: LocationConsumer) {
        // Removing first keeps a consumer from being listed twice when it registers again.
        consumers.remove(locationConsumer)
        consumers.add(locationConsumer)

        if (consumers.size == 1) source.setListener(this)

        locationConsumer.onLocationUpdated(
            *arrayOf(
                Point.fromLngLat(
                    lastLocation.longitude,
                    lastLocation.latitude
                )
            )
        )
    }

    override fun unRegisterLocationConsumer(locationConsumer: LocationConsumer) {
        val toRemove = ArrayList<LocationConsumer>()

        consumers.forEach {
            if (it == locationConsumer) {
                toRemove.add(it)
            }
        }

        consumers.removeAll(toRemove)

        if (consumers.size == 0) source.stopUpdates()
    }
}
