/*
 * Records a change to a route's start point so that it can be applied to a RouteEditor and
 * reversed later.
 */
package com.evdetor.mobile.maps.planner.mutations

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.maps.planner.models.RouteEditor
import kotlinx.serialization.Serializable

@Serializable
class ChangeStartPointMutation(val start: LatLng?): EditMutation {
    var old: LatLng? = null

    override fun apply(editor: RouteEditor) {
        // Saving the prior value here is what lets undo restore it; calling undo before apply sets
        // the start point to null.
        old = editor.startPoint
        editor.startPoint = start
    }

    override fun undo(editor: RouteEditor) {
        editor.startPoint = old
    }
}
