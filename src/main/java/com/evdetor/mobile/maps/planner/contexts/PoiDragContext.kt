/*
 * Shows a horizontal strip of POI types that the user drags onto the map, and turns each drop
 * there into a POI edit on the route editor. The strip is inflated once, on first use. The map
 * view's drag listener is installed in didAdd and cleared in didRemove, so drops reach the map
 * only while this context is added.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.view.DragEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.riders.PoiAdapter
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.maps.planner.mutations.EditPOIMutation
import logging.Logger2
import nl.snp.mobile.R

class PoiDragContext(host: PlannerHost): MapClickContext(host) {

    private val layout by lazy {
        val containerFrame = host.rootView.findViewById<FrameLayout>(R.id.v_context_ui)
        // Inflated against the container only for layout params; it is not attached here.
        val layout = LayoutInflater.from(host.context).inflate(R.layout.view_context_poi, containerFrame, false)

        val recyclerView = layout.findViewById<RecyclerView>(R.id.v_poi_list)
        recyclerView.layoutManager = LinearLayoutManager(host.context, RecyclerView.HORIZONTAL, false)

        // List Divider
        val decorator = DividerItemDecoration(host.context, DividerItemDecoration.HORIZONTAL)
        decorator.setDrawable(host.context.resources.getDrawable(R.drawable.empty_12))
        recyclerView.addItemDecoration(decorator)

        val poiDrawableRes = recyclerView.resources.getIntArray(R.array.poi_ids)
        recyclerView.adapter = PoiAdapter(poiDrawableRes)

        // Drops that land back on the strip add nothing; they only show the drag hint toast.
        recyclerView.setOnDragListener { view, dragEvent ->
            if(dragEvent.action == DragEvent.ACTION_DROP) {
                host.showToastRes(R.string.planner_toast_drag_poi)
            }
            true
        }

        layout.findViewById<View>(R.id.v_button_done).setOnClickListener {
            host.removeContext(this)
        }

        layout
    }

    private fun findMapView(): View? = host.rootView.findViewById(R.id.v_map_view)

    private fun setupDragListener() {
        findMapView()?.setOnDragListener { view, dragEvent ->
            if(dragEvent.action == DragEvent.ACTION_DROP) {
                Logger2.log(dragEvent.toString())

                // Drop point is shifted down by half the dragged item's height
                val poiHeight: Int = dragEvent.localState as Int
                // poiHeight / 2 is integer division done before adding to the Float. For example,
                // a 41 px item dropped at y 300.0 gives 320.0.
                val y: Float = dragEvent.y + poiHeight / 2
                val latLng = host.map.screenToLatLng(dragEvent.x, y)

                // The mutation is given no existing POI, only the new one built at the drop point.
                host.editor.addMutation(EditPOIMutation(null,POI().apply {
                    lat = latLng.latitude
                    lng = latLng.longitude
                    // The POI type comes from the text of the clip's first item, which toInt
                    // requires to be a whole number or it throws.
                    t = dragEvent.clipData.getItemAt(0).text.toString().toInt()
                }))
            }
            // Returning true for every action keeps the map view receiving the rest of the drag
            // events.
            true
        }
    }

    // Lifecycle
    override fun didAdd() {
        super.didAdd()

        this.setupDragListener()
    }

    override fun didRemove() {
        findMapView()?.setOnDragListener(null)

        super.didRemove()
    }

    // View
    override fun contextView(): View = layout
}
