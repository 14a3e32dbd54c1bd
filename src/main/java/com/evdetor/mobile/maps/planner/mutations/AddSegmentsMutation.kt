/*
 * Appends segments to the editor undoably, clearing its start point on apply and restoring it on
 * undo.
 */
package com.evdetor.mobile.maps.planner.mutations

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.maps.planner.models.RouteEditor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AddSegmentsMutation(val segments: List<EditSegment>) : EditMutation {
    @SerialName("old_start")
    private var oldStart: LatLng? = null

    override fun apply(editor: RouteEditor) {
        oldStart = editor.startPoint
        editor.startPoint = null
        editor.segments.addAll(segments)
    }

    override fun undo(editor: RouteEditor) {
        editor.segments.apply {
            // Drops the last segments.size entries, so undo assumes the appended ones are still at
            // the end.
            subList(size - segments.size, size).clear()
        }
        editor.startPoint = oldStart
    }
}
