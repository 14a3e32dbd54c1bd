/*
 * Lets the user pick a home location on a map and store it in the account preferences. onCreate
 * places the marker at the account's stored location. It then queues a map action that registers
 * the long-press listener. Once the map is ready, that action locks rotation and pitch, centres
 * the map at zoom 16 and adds the marker layer. A long press moves the shared marker, and Save
 * writes the marker's coordinates as two preference requests before closing.
 */
package com.evdetor.mobile.activity

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import com.mapbox.maps.plugin.gestures.gestures
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.model.MapControls
import app.jobs.net.SetPreferenceRequest
import app.maplayers.LatLngLayer
import app.maps.prefs.RouteMapViewModel
import nl.snp.mobile.R

class SetHomeLocation : RWAppCompatActivity() {

    /**
     * This one marker is shared by onCreate, the long-press listener and onSaveClicked, and its
     * position is the value that gets saved.
     */
    private val marker = LatLngLayer("ic_home", null, R.drawable.marker_home, false)

    private val homeModel: SetHomeLocationViewModel by viewModels()
    private val routeModel: RouteMapViewModel by viewModels()

    // Moves the home marker to the pressed location.
    private inner class HomeClickListener : RWMap.DefaultMapFeatureListener() {
        override fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean {
            marker.position = location
            // Returning true reports the long press as handled.
            return true
        }
    }

    private val mapClickListener = HomeClickListener()

    private fun onSaveClicked(view: View) {
        val account = Account.get()
        val position = marker.position

        if (position != null) {
            // Looks up the preference definitions by their serialized names; either can be null if
            // the account has no such preference.
            val lat = account.prefBySerializedName("lat")
            val lon = account.prefBySerializedName("lng")

            val saveLat = lat?.let { SetPreferenceRequest.create(it, position.latitude.toFloat()) }
            val saveLon = lon?.let { SetPreferenceRequest.create(it, position.longitude.toFloat()) }

            // Only save when both coordinates can be stored.
            if(saveLat != null && saveLon != null) {
                saveLat.enqueue()
                saveLon.enqueue()
            }
        }

        // Runs in every case, so with no marker position or a missing preference the screen closes
        // without saving.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_home)

        val p = Account.get().latLng
        marker.position = p

        homeModel.observeCurrentLocation(routeModel)

        routeModel.enqueueMapAction { map ->
            map.addFeatureListener(mapClickListener)

            map.onMapReady("SetHomeLocation.onCreate") { mapView, _ ->
                mapView.gestures.updateSettings {
                    rotateEnabled = false
                    pitchEnabled = false
                }

                routeModel.locationButtonMode.value = MapControls.LocationButtonMode.Simple
                map.moveTo(p, 16.0, false)
                map.addLayer(marker)
            }
        }

        findViewById<View>(R.id.save).setOnClickListener(this::onSaveClicked)
    }
}
