/*
 * Swaps a run of editor segments for replacements undoably; apply saves the removed run in old,
 * which undo puts back.
 */
package com.evdetor.mobile.maps.planner.mutations

import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.maps.planner.models.RouteEditor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChangeSegmentsMutation(
    val start: Int,
    @SerialName("remove_count") val removeCount: Int,
    private val replacements: List<EditSegment>
) : EditMutation {
    var old: ArrayList<EditSegment>? = null

    override fun apply(editor: RouteEditor) {
        val target = editor.segments.subList(start, start + removeCount)
        // Copied because target is a live view that the next clear() empties.
        old = ArrayList<EditSegment>().apply { addAll(target) }

        target.clear()
        target.addAll(replacements)
    }

    override fun undo(editor: RouteEditor) {
        val replacements = old ?: throw RuntimeException("Undo called before apply")
        // Spans replacements.size, not removeCount, since that many sit there after apply: with
        // [A,B,C,D], start 1, removeCount 2 and [X], apply gives [A,X,D] and undo refills
        // subList(1,2) with B,C.
        editor.segments.subList(start, start + this.replacements.size).apply {
            clear()
            addAll(replacements)
        }
    }

    companion object {
        fun removeSegments(start: Int, end: Int): ChangeSegmentsMutation = ChangeSegmentsMutation(start, end, listOf())
    }
}
