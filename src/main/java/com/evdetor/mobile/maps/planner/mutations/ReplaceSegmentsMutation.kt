/*
 * Overwrites consecutive route segments from index onward with the given list, saving each
 * replaced segment so undo can write them back to the same positions.
 */
package com.evdetor.mobile.maps.planner.mutations

import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.maps.planner.models.RouteEditor
import kotlinx.serialization.Serializable

@Serializable
class ReplaceSegmentsMutation(
    val index: Int,
    val segments: List<EditSegment>,
) : EditMutation {

    var old: ArrayList<EditSegment>? = null

    override fun apply(editor: RouteEditor) {
        old = ArrayList(segments.size)
        var i = index
        segments.forEach {
            // The segment is saved before it is overwritten; for example, index 2 with two
            // segments saves the segments at positions 2 and 3.
            old?.add(editor.segments[i])
            editor.segments[i] = it
            i += 1
        }
    }

    override fun undo(editor: RouteEditor) {
        val old = this.old ?: throw RuntimeException("Undo called before apply")
        var i = index
        old.forEach {
            editor.segments[i] = it
            i += 1
        }
    }
}
