/*
 * Lets the user relocate either the route's start or its end, with isStart choosing which one and
 * picking the matching marker icons and editor layer. While it is added, two markers are on the
 * map and the editor's own start or finish layer is hidden; didRemove undoes this in reverse
 * order. The panel is inflated lazily. Its Done button calls the subclass's onDoneClicked and is
 * enabled by isValid, and Cancel removes the context.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.maplayers.LatLngLayer
import com.evdetor.mobile.maps.layers.EditorLayer
import nl.snp.mobile.R

abstract class ChangeEndContext(host: PlannerHost, protected val isStart: Boolean) : PlannerContext(host) {
    protected val newEndMarker = LatLngLayer("changeEndNew", null, if (isStart) R.drawable.ic_control_planner_start else R.drawable.ic_control_planner_end)
    protected val oldEndMarker = LatLngLayer("changeEndOld", null, if (isStart) R.drawable.ic_control_planner_start_deselected else R.drawable.ic_control_planner_end_deselected)
    /**
     * Read once at construction, so the host editor needs at least one segment by then, because
     * first() and last() throw on an empty list.
     */
    protected val endPoint = if (isStart) host.editor.segments.first().firstPoint else host.editor.segments.last().lastPoint
    private val layerType = if (isStart) EditorLayer.LayerType.START_POINT else EditorLayer.LayerType.FINISH_POINT

    override fun contextView(): View = layout

    /**
     * Inflated on the first contextView() call, so textView and doneButton stay null and
     * updateDoneButton does nothing until then.
     */
    private val layout: View by lazy {
        val viewHolder = host.rootView.findViewById<FrameLayout>(R.id.v_context_ui)
        LayoutInflater.from(host.context).inflate(R.layout.view_context_change_end, viewHolder, false).also {
            textView = it.findViewById(R.id.v_text)

            doneButton = it.findViewById(R.id.v_button_done)
            doneButton?.setOnClickListener { onDoneClicked() }

            val textId = if (isStart) R.string.planner_alter_start_title else R.string.planner_alter_end_title
            it.findViewById<TextView>(R.id.v_title).setText(textId)
            // Runs after doneButton is assigned, so the initial enabled state reflects isValid.
            updateDoneButton()

            it.findViewById<TextView>(R.id.v_button_cancel).setOnClickListener { host.removeContext(this) }
        }
    }

    override fun keepsSegment() = true
    override fun consumesBackPress(value: Boolean): Boolean = false
    override fun consumesUndo(value: Boolean): Boolean = false

    /**
     * Subclasses should call updateDoneButton whenever their validity changes, because nothing
     * else refreshes the button.
     */
    protected var textView: TextView? = null
    protected var doneButton: Button? = null

    protected abstract fun onDoneClicked()

    protected fun updateDoneButton() {
        doneButton?.isEnabled = isValid()
    }

    protected abstract fun isValid(): Boolean

    override fun didAdd() {
        super.didAdd()
        newEndMarker.position = endPoint
        host.map.addLayer(newEndMarker)
        host.map.addLayer(oldEndMarker)
        // Hides the editor's own marker so that only this context's markers show the endpoint.
        host.editorLayer.setLayerVisible(layerType, false)
    }

    override fun didRemove() {
        host.editorLayer.setLayerVisible(layerType, true)
        host.map.removeLayer(oldEndMarker)
        host.map.removeLayer(newEndMarker)
        super.didRemove()
    }
}
