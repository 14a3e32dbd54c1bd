/*
 * Defines the base for planner modes kept on the host's context stack. Each hook either returns a
 * default or passes back the value the caller offers, so a subclass overrides only what its mode
 * changes. Every context keeps the PlannerHost it was built with and reaches the map, editor and
 * views through it. It also receives map feature taps and long presses, which it declines by
 * default.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.view.View
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap

@Suppress("UNUSED_PARAMETER")
abstract class PlannerContext internal constructor(val host: PlannerHost): RWMap.MapFeatureListener {

    open fun keepsSegment() = false
    /**
     * Clears the segment exactly when the context does not keep it, so overriding keepsSegment
     * alone flips both answers.
     */
    open fun shouldClearSegment() = !keepsSegment()
    /**
     * Returns the caller's own verdict, so a context that does not override it leaves undo
     * handling unchanged.
     */
    open fun consumesUndo(consumed: Boolean) = consumed
    open fun consumesBackPress(consumed: Boolean) = consumed

    open fun isModal() = false
    open fun isReadOnly() = false

    open fun onPause() {}
    open fun onResume() {}
    open fun didAdd() {}
    open fun didRemove() {}

    open fun contextView(): View? { return null }
    open fun consumesTouch() = false

    // Called by PlannerContextManager as the stack changes: a context is obscured when another is
    // pushed over it and revealed when it is on top again.
    open fun didObscure() {}
    open fun didReveal() {}
    open fun willRemove() {}

    open fun allowsMapClicks() = false
    open fun hasBottomShade() = false
    open fun isBusy() = false

    /**
     * The editor's undo and redo are offered unless the context says otherwise.
     */
    open fun undoEnabled(enabled: Boolean) = enabled
    open fun redoEnabled(enabled: Boolean) = enabled
    open fun consumesRedo(consumed: Boolean) = consumed
    open fun undo() = false
    open fun redo() = false

    open fun onBackPressed() = false
    open fun onCancel() {}
    open fun onTouchUp(isSecondary: Boolean) = false
    open fun onTouchDown(isSecondary: Boolean) = false
    open fun onDragStart(value: Boolean) = false
    open fun onDragEnd(value: Boolean) = false

    open fun onConfirm() {}
    open fun shouldDimMap() = false

    open fun onLocationNamed(name: String, location: LatLng) {
        // Zooms in to 14 only when the map is further out, then pans to the location. For example,
        // a zoom of 11.5 becomes 14, while 16 stays as it is.
        if(host.map.getCurrentZoom() < 14.0) {
            host.map.zoomTo(14.0)
        }

        host.map.panTo(location)
    }

    // MapFeatureListener
    override fun onFeatureTap(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean { return false }
    override fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean { return false }
}
