/*
 * Keeps the route map in line with a running navigation job and with a ride's recorded trip.
 * syncNavigation first rearranges the Nav and OrigNav track slots, then passes the job's position
 * and end-of-route state to the view model and the activity. Track states are matched across slots
 * by their troute, so a layer already on the map can move to the other slot and be recolored
 * instead of rebuilt.
 */
@file:JvmName("NavRouteMapKt")

package com.evdetor.mobile.fragments.maps

import android.app.Activity
import android.location.Location
import androidx.annotation.ColorRes
import androidx.annotation.MainThread
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.jobs.NavJob
import com.evdetor.mobile.lib.jobs.RideStatsCalculator
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.nav.NavData
import com.evdetor.mobile.lib.nav.NavigationManager
import com.evdetor.mobile.lib.util.ArgbColor
import com.evdetor.mobile.maps.layers.TrouteLayer
import com.evdetor.mobile.view_models.maps.MapModelTroutes
import app.maps.prefs.RouteMapViewModel
import nl.snp.mobile.R
import app.resources2.AppUtils

/**
 * Layers are updated even when navData is null, so the route lines stay current without a nav
 * state.
 */
fun RouteMapViewModel.syncNavigation(r: NavJob, activity: RWAppCompatActivity) {
    updateNavLayers(r)
    r.navData?.let { handleNavState(it, activity) }
}

fun RouteMapViewModel.showTripOnMap(calc: RideStatsCalculator) {
    // Without a troute there is nothing to draw, so no map action is queued.
    val trip = calc.troute ?: return

    enqueueMapAction { map ->
        val dtype = MapModelTroutes.TrackType.Live
        val d = troutes.trackValues.getTrack(dtype)

        // The Live track counts as loaded only when its full track exists and is not invalid. A
        // missing state, full track or track leads to a new showTrack, while a loaded one is only
        // told that its volatile data changed.
        val d_loaded = d?.full?.track?.invalid == false
        if (!d_loaded) {
            val appearance = TrouteLayer.Appearance(ArgbColor.fromColorInt(R.color.route_line), showMarkers = false, volatile = true)
            troutes.showTrack(dtype, Troute(), trip, appearance)
        } else {
            d!!.layer.notifyVolatileChange()
        }

        // In state 2 the map is moved to the trip's first point. An empty track skips this.
        if (calc.state == 2) {
            trip.track.points.firstOrNull()?.pos?.let { p ->
                val l = Location("").apply{
                    latitude = p.latitude
                    longitude = p.longitude
                }
                map.forceLocation(l)
            }
        }
    }
}

fun RouteMapViewModel.enableLiveTrackLayer(activity: Activity) {
    // Turn points of interest on, then refresh the live track layer if it is shown
    AppUtils.writeBooleanPref(activity, "com.evdetor.mobile.settings.SHOW_POIS", true)

    val dtype = MapModelTroutes.TrackType.Live
    // The ?. calls skip the refresh when no Live track is shown, but the preference is still
    // written.
    troutes.trackValues.getTrack(dtype)?.layer?.refreshPois()
}

@MainThread
private fun RouteMapViewModel.handleNavState(data: NavData, activity: RWAppCompatActivity) {
    // A null position keeps the previous user location.
    data.position?.let { location -> userLocation.value = location }

    if (data.cueState == NavData.CueState.Final) {
        val fm = activity.supportFragmentManager
        // The tag lookup keeps repeated Final updates from opening several completion dialogs.
        if (fm.findFragmentByTag("RouteLoggingActivity.NavCompleteDialog") == null) {
            SimpleAlertDialogFragment.newFromResources(
                R.string.route_complete,
                R.string.route_complete_long,
                R.string.yes,
                R.string.no
            ).show(fm, "RouteLoggingActivity.NavCompleteDialog")
        }
    }
}

@MainThread
private fun RouteMapViewModel.updateNavLayers(cs: NavJob) {
    val currentTrackState = troutes.trackValues.getTrack(MapModelTroutes.TrackType.Nav)
    val rerouteTrackState = troutes.trackValues.getTrack(MapModelTroutes.TrackType.OrigNav)

    val navigationManager = cs.navigationEngine
    val rerouteRoute = navigationManager.rerouteRoute
    val firstRoute = navigationManager.firstRoute

    // A reroute route with the same troute as the first route is dropped, so one route never fills
    // both slots. Example: Nav shows A, rerouteRoute holds A and firstRoute holds B. The Nav state
    // moves to OrigNav and is recolored, and B reuses the old OrigNav state or gets a new layer.
    val rerouteTrackD = pickOrCreateLayer(rerouteTrackState, rerouteRoute.takeIf { it?.troute != firstRoute.troute }, currentTrackState, R.color.original_route, true)
    val firstTrackD = pickOrCreateLayer(currentTrackState, firstRoute, rerouteTrackState, R.color.secondary_route_line, rerouteTrackD == null)

    // Each flag is true when a slot's state was taken from the other slot.
    val updateRerouteTrack = (rerouteTrackD == currentTrackState)
    val updateFirstTrack = (firstTrackD == rerouteTrackState)

    if (rerouteTrackD?.troute != rerouteTrackState?.troute) {
        // isRemove is false when the Nav slot took over the state that was shown here.
        troutes.publishTrack(MapModelTroutes.TrackType.OrigNav, rerouteTrackD, isRemove = !updateFirstTrack)
    }
    if (firstTrackD?.troute != currentTrackState?.troute) {
        // isRemove is false when the OrigNav slot took over the state that was shown here.
        troutes.publishTrack(MapModelTroutes.TrackType.Nav, firstTrackD, isRemove = !updateRerouteTrack)
    }
}

private fun RouteMapViewModel.pickOrCreateLayer(
    reuseTS: MapModelTroutes.TrackState?,
    troutePH: NavigationManager.RouteHolder?,
    backupTS: MapModelTroutes.TrackState?,
    @ColorRes colorId: Int,
    markersVisible: Boolean,
): MapModelTroutes.TrackState? {
    // Checks run in order: no route gives null, a match in this slot is reused as is, a match in
    // the other slot is restyled for this slot, and only otherwise is a new layer built.
    if (troutePH == null) {
        return null
    } else if (reuseTS?.troute == troutePH.troute) {
        return reuseTS
    } else if (backupTS != null && troutePH.troute == backupTS.troute) {
        backupTS.layer.setColor(ArgbColor.fromColorInt(colorId))
        backupTS.layer.setMarkersVisible(markersVisible)
        return backupTS
    } else {
        val argbColor = ArgbColor.fromColorInt(colorId)
        val appearance = TrouteLayer.Appearance(argbColor, markersVisible)
        // A newly built layer is never a refresh.
        return MapModelTroutes.TrackState(TrouteLayer(troutePH.fullRoute, null, appearance, mapController).apply{
            setColor(argbColor)
        }, troutePH.troute, troutePH.fullRoute, refresh = false, MapModelTroutes.TrackType.Nav)
    }
}
