/*
 * Lets the user pick a new color for one route segment. A picked color option becomes a
 * ChangeSegmentColorMutation on the editor, which finds the segment by its current position in
 * host.editor.segments. The context removes itself after a pick, a long press or back, or once the
 * camera reports user movement; it watches for that movement from didAdd until willRemove.
 */
package com.evdetor.mobile.maps.planner.contexts

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.maps.planner.mutations.ChangeSegmentColorMutation
import com.evdetor.mobile.view_models.maps.CameraState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import nl.snp.mobile.R
import app.riders.ToolItem

internal class ChangeSegmentColorContext(
    host: PlannerHost,
    private val segment: EditSegment
) : ColorPickerContext(host) {
    private val colorTitle = host.context.getText(R.string.segment_color).toString()
    /**
     * Holds the camera-state collection started in didAdd so willRemove can cancel it; it is null
     * before didAdd.
     */
    private var collectJob: Job? = null

    override val title get() = colorTitle

    override val selectedColor get() = segment.color

    override fun onToolSelected(tool: ToolItem) {
        val targetVertex = segment
        // The mutation finds the segment by its position, so that position is looked up at pick
        // time. indexOf gives -1 when the segment is no longer in the list, which leads to the
        // error branch.
        val targetIndex = host.editor.segments.indexOf(targetVertex)
        if (targetIndex >= 0) {
            val mutation = ChangeSegmentColorMutation(targetIndex, (tool as ColorOption).color)
            host.editor.addMutation(mutation)
        } else {
            host.showError("Failed to target segment for color change")
        }
        host.removeContext(this) // Remove ourself from the editor
    }

    override fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean {
        host.removeContext(this) // Remove ourself from the editor
        return true
    }

    override fun onDragStart(value: Boolean): Boolean = false
    override fun onDragEnd(value: Boolean): Boolean = false

    override fun onBackPressed(): Boolean {
        host.removeContext(this) // Remove ourself from the editor
        return false
    }

    override fun didAdd() {
        super.didAdd()
        // Leave the color picker as soon as the user starts moving the map
        collectJob = host.viewModel.idleState
            .filter { it?.state == CameraState.UserMoving }
            .onEach { host.removeContext(this) }
            .launchIn(host.scope)
    }

    /**
     * Cancelling first stops a later UserMoving state from calling removeContext for this context
     * again.
     */
    override fun willRemove() {
        collectJob?.cancel()
        super.willRemove()
    }
}
