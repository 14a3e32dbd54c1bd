/*
 * Splits one route segment at a point into the non-null pieces from splitAt, and undo puts the
 * original segment back. apply keeps both the original segment and the piece count, which tells
 * undo how many positions to remove. undo throws if apply has not run.
 */
package com.evdetor.mobile.maps.planner.mutations

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.maps.planner.models.RouteEditor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class SplitSegmentMutation(
    @SerialName("seg_index")
    val segIndex: Int,
    val point: LatLng,
) : EditMutation {

    private var old: EditSegment? = null

    @SerialName("split_count")
    private var splitCount: Int = -1

    override fun apply(editor: RouteEditor) {
        val old = editor.segments[segIndex]

        val split = old.splitAt(point).toList().filterNotNull().toMutableList()

        splitCount = split.size
        editor.segments.removeAt(segIndex)
        editor.segments.addAll(segIndex, split)

        this.old = old
    }

    override fun undo(editor: RouteEditor) {
        val old = this.old ?: throw RuntimeException("Undo called before apply")

        editor.segments.apply {
            // For example, segIndex 3 with two pieces clears positions 3 and 4.
            subList(segIndex, segIndex + splitCount).clear()
            add(segIndex, old)
        }

    }
}
