/*
 * Shows a grid of map options that appears while the model's locating flag is true and hides
 * otherwise. setup must run first: it keeps the view model and anchor, routes item clicks, maps
 * toggle item ids to boolean prefs and builds one combined state flow. That flow is collected in
 * the view model's scope only while the view is attached, and each emission rebuilds the whole
 * menu from current pref values. Clicks write prefs or the map type back, and the resulting flow
 * emission redraws the menu.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toolbar
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.viewModelScope
import app.maps.prefs.MapModelPrefs
import app.maps.prefs.RouteMapViewModel
import com.evdetor.mobile.activity.recording.MenuGridView
import com.evdetor.mobile.fragments.maps.RWMap.MapType
import com.evdetor.mobile.lib.model.Account
import logging.Logger2
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import nl.snp.mobile.R

class MapOptionsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : MenuGridView(context, attrs, defStyleAttr), LifecycleObserver {

    companion object {
        /**
         * Menu item id to map type, used both to save the choice on click and to tick the sub-item
         * matching the current type; ids absent here are not map-type items.
         */
        private val mapTypeById = mapOf(
            R.id.hybrid to MapType.Hybrid,
            R.id.normal to MapType.Standard,
            R.id.satellite to MapType.Satellite,
            R.id.terrain to MapType.Terrain,

            R.id.rwgps_tiles to MapType.Rwgps,
            R.id.esri_tiles to MapType.Esri,

            R.id.osm_tiles to MapType.OSM,
            R.id.osm_cycle_tiles to MapType.OSMCycle,
            R.id.osm_outdoor_tiles to MapType.OSMOutdoor,
            R.id.usgs_topo_tiles to MapType.USGSTopo,
        )
    }

    /**
     * Set only in setup; onAttachedToWindow reads it only once stateFlow is non-null, which setup
     * assigns after this, so it is never read uninitialized.
     */
    private lateinit var model: RouteMapViewModel
    private var anchorView: View? = null

    fun setup(model: RouteMapViewModel, anchorView: View?) {
        this.model = model
        this.anchorView = anchorView

        // The lambda forwards to the private method, which picks toggle, map type or warning by
        // item id.
        this.onItemClicked = { onItemClicked(it) }

        // Exposure to the toggle states allows checking the states of the menu and updating the
        // menu's checked state when it changes
        val toggleStates = mapOf(
            R.id.show_pois to model.mapController.showPois,
            R.id.show_cues to model.mapController.showCues,
            R.id.show_arrows to model.mapController.showArrows,
            R.id.show_mileage to model.mapController.showMileage,
            R.id.show_scale_bar to model.mapController.showScaleBar,
            R.id.refresh to model.mapController.autoRefresh,
            R.id.show_global_heatmap to model.mapController.showHeatmap,
            R.id.show_personal_heatmap to model.mapController.showPersonalHeatmap,
            R.id.show_surface_types to model.mapController.showSurfaces,
            R.id.show_terrain to model.mapController.showTerrain,
        )
        this.toggleStates = toggleStates

        // Rebuild or hide the menu whenever any of these states change; the first value decides
        // whether the options are shown
        val flow = combine(
            model.locating,
            model.mapController.mapType.flow,
            *toggleStates.map { it.value.flow }.toTypedArray(),
            model.troutes.troute,
        ) { values ->
            if (values.first() as Boolean) {
                showMenu()
            } else {
                visibility = View.GONE
            }
        }
        stateFlow = flow
        // Cancelling first keeps a repeated setup from leaving two collectors; when detached,
        // onAttachedToWindow starts collection later instead.
        stateJob?.cancel()
        stateJob = if (isAttachedToWindow) flow.launchIn(model.viewModelScope) else null

        val nav = anchorView?.findViewById<Toolbar>(R.id.v_map_options_toolbar)
        // Clearing locating makes the combined flow emit false, which hides the options.
        nav?.setNavigationOnClickListener { model.locating.value = false }
    }

    private var toggleStates: Map<Int, MapModelPrefs.Pref<Boolean>>? = null

    private var stateFlow: Flow<*>? = null
    private var stateJob: Job? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val flow = stateFlow
        // The null check stops a second collector when setup already launched one while attached.
        if (flow != null && stateJob == null) {
            stateJob = flow.launchIn(model.viewModelScope)
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelled and cleared so the next attach launches a fresh job from the stored flow.
        stateJob?.cancel()
        stateJob = null
        super.onDetachedFromWindow()
    }

    private fun onItemClicked(item: MenuItem) {
        val toggle = toggleStates?.get(item.itemId)
        when {
            toggle != null -> {
                // Toggle the item right away, then store the new state
                val newState = !item.isChecked
                // The item is ticked at once; the save then updates the pref's flow, which
                // rebuilds the menu with the same state.
                item.isChecked = newState
                toggle.save(newState)
            }

            mapTypeById.containsKey(item.itemId) -> {
                // The !! cannot fail because containsKey was checked in this branch.
                model.mapController.mapType.save(mapTypeById[item.itemId]!!)
            }

            else -> {
                Logger2.warn("onItemClicked: unknown item ${item.title} with id ${item.itemId}")
            }
        }
    }

    private fun showMenu() {
        Logger2.debug("show")
        // Build a fresh menu for the grid layout
        val menu = PopupMenu(context, null).menu
        MenuInflater(context).inflate(R.menu.map_options, menu)

        val visibleRoutes = model.mapController.visibleRouteIds.value
        // Any menu item whose id is in visibleRouteIds is hidden; ids without a matching item are
        // skipped.
        for (rId in visibleRoutes) {
            menu.findItem(rId)?.isVisible = false
        }

        // the list of toggle states is available once set up
        toggleStates?.forEach { (key, pref) ->
            menu.findItem(key)?.setChecked(pref.value)
        }

        val mapType = model.mapType.value
        val mapTypeSubMenu = menu.findItem(R.id.map_type)?.subMenu
        if (mapTypeSubMenu != null) {
            for (i in 0 until mapTypeSubMenu.size()) {
                val mItem = mapTypeSubMenu.getItem(i)
                // Only the sub-item whose mapped type equals the current type stays checked; all
                // others are cleared.
                mItem.isChecked = (mapType == mapTypeById[mItem.itemId])
            }
        }

        // Once the model reports userTouched the surface option always shows; otherwise it needs
        // an active track with surface data.
        val showSurfaceType = if (model.userTouched) {
            true
        } else {
            // only if some loaded track has surface data
            model.troutes.trackValues.getActiveTracks().any { it.full.track.surfaceTypes.isNotEmpty() }
        }
        menu.findItem(R.id.show_surface_types).isVisible = showSurfaceType

        val showPersonalHeatmap =
            Account.get().hasPermission(Account.Permission.PersonalHeatmaps)
        menu.findItem(R.id.show_personal_heatmap).isVisible = showPersonalHeatmap

        // The terrain toggle appears only for admin accounts.
        menu.findItem(R.id.show_terrain).isVisible = Account.get().admin

        setMenu(menu)
        visibility = View.VISIBLE
    }

    // Setting the visibility (show/hide) of this view
    // will affect the visibility of the anchor view instead, when there is one
    override fun setVisibility(visibility: Int) {
        // Every visibility change, including the ones made by the state flow, goes to the anchor
        // when one exists.
        val anchor = anchorView
        if (anchor != null) {
            anchor.visibility = visibility
        } else {
            super.setVisibility(visibility)
        }
    }
}
