/*
 * Recolors one segment undoably, keeping its previous color in old for undo.
 */
package com.evdetor.mobile.maps.planner.mutations

import com.evdetor.mobile.maps.planner.models.RouteEditor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChangeSegmentColorMutation(val index: Int, @SerialName("color_res") val colorRes: Int) : EditMutation {
    var old: Int? = null

    override fun apply(editor: RouteEditor) {
        editor.segments[index].apply {
            old = color
            // Qualified so copyWith gets the mutation's colorRes from inside the segment's apply
            // scope.
            editor.segments[index] = copyWith(this@ChangeSegmentColorMutation.colorRes)
        }
    }

    override fun undo(editor: RouteEditor) {
        // Null old means apply has not run, so undo throws.
        old?.let {
            editor.segments[index] = editor.segments[index].copyWith(it)
        } ?: throw RuntimeException("undo called before apply")
    }
}
