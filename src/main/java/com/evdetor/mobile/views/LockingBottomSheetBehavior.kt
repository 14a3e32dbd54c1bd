/*
 * A bottom sheet behavior that, while locked is true, ignores touches, nested scrolls and flings
 * and drops requested state changes, so the sheet stays where it is. When it is unlocked, every
 * call passes to BottomSheetBehavior unchanged.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

// Where possible we consider the locked flag, super or return false
class LockingBottomSheetBehavior<V : View> : BottomSheetBehavior<V> {
    var locked = false

    companion object {}

    @Suppress("unused")
    constructor() : super()

    /**
     * CoordinatorLayout uses this signature when the behavior is named in a layout attribute.
     */
    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        // Returning false leaves the touch stream with the child instead of letting the sheet take
        // it.
        return if (locked) false
        else super.onInterceptTouchEvent(parent, child, event)
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: V, target: View, velocityX: Float, velocityY: Float): Boolean {
        return if (locked) false
        else super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int, consumed: IntArray) {
        if (locked) return
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed)
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View, axes: Int): Boolean {
        return if (locked) false
        else super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes)
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View) {
        // If a nested scroll began before locking and ends while locked, it gets no stop handling
        // from the superclass.
        if (locked) return
        super.onStopNestedScroll(coordinatorLayout, child, target)

    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        return if (locked) false
        else super.onTouchEvent(parent, child, event)
    }

    override fun setState(state: Int) {
        // A state set while locked is discarded; it is not applied later when the sheet is
        // unlocked.
        if (!locked) super.setState(state)
    }
}
