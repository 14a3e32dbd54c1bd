/*
 * Pushes the editor's state to the screen: refreshes undo/redo buttons when a context manager
 * exists, publishes the cues, then may ask the map to zoom.
 */
package com.evdetor.mobile.activity

import app.maps.prefs.BoundsZoom
import com.evdetor.mobile.maps.planner.models.RouteEditor

class CuesAndBoundsUpdater(private val activity: RoutePlanningActivity, private val editor: RouteEditor) {
    fun update() {
        RoutePlanningActivity.getContextManager(activity)?.updateUndoRedoButtons()
        RoutePlanningActivity.getPlannerViewModel(activity).cuesState.value = editor.cues
        val editorBounds = editor.bounds
        // A zoom is requested only when bounds zoom is enabled and the editor's bounds are well
        // formed; otherwise fitBounds gets nothing.
        val bounds = if (RoutePlanningActivity.isBoundsZoomEnabled(activity) && editorBounds.isWellFormed()) editorBounds else null
        if (bounds != null) {
            RoutePlanningActivity.getMapModel(activity).fitBounds.trySend(BoundsZoom(bounds))
        }
    }
}
