/*
 * Swaps one POI for another in the editor's collection, and undo swaps them back; a null old makes
 * it a plain add, and a null new makes it a removal.
 */
package com.evdetor.mobile.maps.planner.mutations

import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.maps.planner.models.RouteEditor
import kotlinx.serialization.Serializable

@Serializable
class EditPOIMutation(val old: POI?, val new: POI?): EditMutation {
    override fun apply(editor: RouteEditor) {
        old?.let { editor.pois.remove(it) }
        new?.let { editor.pois.add(it) }
    }

    override fun undo(editor: RouteEditor) {
        new?.let { editor.pois.remove(it) }
        old?.let { editor.pois.add(it) }
    }
}
