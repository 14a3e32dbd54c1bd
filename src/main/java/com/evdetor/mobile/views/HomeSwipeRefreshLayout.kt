/*
 * A pull-to-refresh layout hands mostly horizontal drags to its children. It switches itself off
 * for the rest of that gesture and back on when the gesture ends.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

class HomeSwipeRefreshLayout : SwipeRefreshLayout {
    private var downX = 0f
    private var downY = 0f
    private val touchSlop = 50

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // Record the position to calculate later
                downX = event.x
                downY = event.y
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaX = abs(event.x - downX)
                val deltaY = abs(event.y - downY)

                // A mostly horizontal drag: stop refreshing and leave the gesture to the children
                if (deltaX > touchSlop && deltaX > deltaY) {
                    isRefreshing = false
                    isEnabled = false
                    return false
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!isEnabled) isEnabled = true
            }
        }

        return super.onInterceptTouchEvent(event)
    }
}
