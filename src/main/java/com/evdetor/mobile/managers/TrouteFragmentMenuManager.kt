/*
 * Drives the options menu and the map options overlay of a troute map fragment from its view
 * model. Construction registers a start observer that wires up the overlay each time the host
 * starts. It also watches fullscreen mode so that the activity's options menu is rebuilt.
 * inflateMenu, onMenuItemSelected and updateMenu take the host's menu calls, and updateMenu sets
 * item visibility from the current troute.
 */
package com.evdetor.mobile.managers

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.troute.actions.NavigateToStartTrouteAction
import actionhost.ActionHost
import com.evdetor.mobile.fragments.maps.RWRouteMapFragment
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.view_models.maps.MapModelTroutes
import com.evdetor.mobile.views.MapOptionsView
import nl.snp.mobile.R

class TrouteFragmentMenuManager(
    private val host: RWRouteMapFragment,
    private val actionHost: ActionHost,
) : LifecycleObserver {
    /**
     * Set, or reset to null when the container is absent, on every host start.
     */
    private var mapOptionsView: MapOptionsView? = null
    val mapModel get() = host.viewModel

    /**
     * Map options need the host's views and the screen's (a map inflated with its screen's layout is created before
     * that layout is attached), so setup waits for the host's onStart.
     */
    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            setupMapOptions()
        }
    }

    init {
        host.lifecycle.addObserver(observer)
        // Invalidating makes the activity rebuild its menu whenever fullscreen mode changes.
        mapModel.fullscreenMode.observe(host) {
            invalidateMenu()
        }
    }

    fun inflateMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_map, menu)
    }

    fun onMenuItemSelected(item: MenuItem)
        = when (item.itemId) {
            R.id.navigate_to_start -> {
                // Without a base track nothing starts, but the item still counts as handled.
                val t = host.viewModel.troutes.trackValues.getTrack(MapModelTroutes.TrackType.Base)
                if (t != null) {
                    NavigateToStartTrouteAction(actionHost, t.troute, t.full).start()
                }
                true
            }
            R.id.refresh -> {
                // Auto-refresh is toggled and the item's checked state follows it.
                item.isChecked = !mapModel.troutes.autoRefresh.value
                mapModel.troutes.autoRefresh.value = item.isChecked
                true
            }
            else -> false
        }


    fun updateMenu(menu: Menu) {
        val troute = mapModel.troutes.troute.value

        menu.findItem(R.id.navigate_to_start)?.apply { isVisible = troute != null }
        // Refresh is offered only for a live-logging troute, and having no troute hides it.
        menu.findItem(R.id.refresh)?.apply { isVisible = troute?.isLiveLogging ?: false }
    }

    private fun setupMapOptions() {
        // Map options are looked up in the parent fragment's view when there is one, otherwise
        // anywhere in the activity window.
        val root = host.parentFragment?.view ?: host.requireActivity().window.decorView
        val container = root.findViewById<LinearLayout>(R.id.v_map_options_container)
        if (container != null) {
            // The container's elevation is raised to 10 before the overlay is set up with the
            // model and the container.
            mapOptionsView = container.findViewById<MapOptionsView>(R.id.v_map_options_overlay).also {
                ViewCompat.setElevation(container, 10f)
                it.setup(mapModel, container)
            }
        } else {
            mapOptionsView = null
        }
        root.findViewById<View>(R.id.v_map_options).setOnClickListener(this::onMapOptionsClicked)
    }

    private fun onMapOptionsClicked(view: View) {
        // Clicking the map options button only asks the model to start locating.
        mapModel.locating.value = true
    }

    private fun invalidateMenu() {
        host.requireActivity().invalidateOptionsMenu()
    }
}
