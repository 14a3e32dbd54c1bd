/*
 * First step of moving a route's start or end. The user picks a point either by naming a location
 * or by long-pressing the map. The old and new end markers are updated to show the choice. Done
 * then swaps this context for a SegmentRouteContext built with that point.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.view.View
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import nl.snp.mobile.R

// when joining or departing from a route, this context lets the user set the midpoint/endpoint
// prior to actually requesting the route
class SegmentPointContext(host: PlannerHost, isStart: Boolean) : ChangeEndContext(host, isStart) {
    override fun contextView(): View = pointLayout

    /**
     * Built once from the parent's view and relabelled: the prompt depends on isStart and the done
     * button reads "next".
     */
    private val pointLayout: View by lazy {
            super.contextView().also {
                (if (isStart) R.string.planner_alter_start_1 else R.string.planner_alter_end_1).let { label ->
                    textView?.setText(label)
                }
                doneButton?.setText(R.string.next)
            }
        }


    /**
     * Stays null until a point is picked; isValid and onDoneClicked both do nothing useful before
     * then.
     */
    private var point: LatLng? = null

    private fun selectPoint(location: LatLng) {
        point = location
        oldEndMarker.position = endPoint
        newEndMarker.position = location
        updateDoneButton()
    }

    override fun onDoneClicked() {
        point?.let { p ->
            host.removeContext(this)
            host.pushContext(SegmentRouteContext(host, isStart, p))
        }
    }

    //region Map handling
    override fun onLocationNamed(name: String, location: LatLng) {
        super.onLocationNamed(name, location)
        selectPoint(location)
    }

    override fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean {
        // Any long press picks a point, whatever features are under it, and is always consumed.
        selectPoint(location)
        return true
    }
    //endregion

    override fun isValid(): Boolean {
        return point != null
    }
}
