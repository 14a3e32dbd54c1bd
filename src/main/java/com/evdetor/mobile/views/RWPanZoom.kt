/*
 * Turns touch gestures on an androidplot XYPlot into panning and zooming of its visible bounds.
 * onTouch runs a small state machine: one finger down starts a drag handled by onPan, and a second
 * finger far enough apart horizontally switches to onPinchZoom. Lifting fingers steps the state
 * back. Both paths read the previous sample from lastPoint or lastRect, replace it with the
 * current one, and turn the pixel change into new data-unit boundaries clamped by the plot's outer
 * limits. Results are written to the plot only when autoRedraw is set, and go to the optional
 * PanZoomListener whenever boundaries are computed; attach installs the handler on the plot.
 */
package com.evdetor.mobile.views

import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.androidplot.Region
import com.androidplot.util.RectFUtils
import com.androidplot.xy.BoundaryMode
import com.androidplot.xy.XYPlot
import java.util.EnumSet
import kotlin.math.hypot

/**
 * The constructor options fix which axes pan, how pinches zoom and the smallest span a zoom may
 * reach. autoRedraw decides whether computed bounds are applied to the plot or only reported.
 */
class RWPanZoom(private val plot: XYPlot,
                private val autoRedraw: Boolean,
                private val pan: Pan,
                private val zoom: Zoom,
                private val zoomLimit: ZoomLimit) : View.OnTouchListener {

    /**
     * Axes a one-finger drag moves; NONE makes onPan return at once.
     */
    enum class Pan { NONE, HORIZONTAL, VERTICAL, BOTH }
    /**
     * STRETCH modes scale each named axis by its own finger-span ratio; SCALE applies the ratio of
     * the finger-rectangle diagonals to both axes alike.
     */
    enum class Zoom { NONE, STRETCH_HORIZONTAL, STRETCH_VERTICAL, STRETCH_BOTH, SCALE }
    /**
     * OUTER allows any span down to zero; MIN_TICKS keeps a zoomed span no smaller than the plot's
     * step value on that axis.
     */
    enum class ZoomLimit { OUTER, MIN_TICKS }

    /**
     * Gets each event first; if it returns true, this class ignores the event.
     */
    private var touchListener: View.OnTouchListener? = null
    private var listener: PanZoomListener? = null
    private enum class DragState { NONE, ONE_FINGER, TWO_FINGERS }

    /**
     * These are pointer indices, not ids, so the pinch math always uses the first two pointers in
     * the event.
     */
    private val primaryPointer = 0
    private val secondaryPointer = 1
    private var enabled: Boolean = true
    /**
     * NONE until ACTION_DOWN; decides whether ACTION_MOVE pans, zooms or does nothing.
     */
    private var dragState: DragState = DragState.NONE
    private var lastPoint: PointF = PointF(0f, 0f)
    /**
     * Finger rectangle of the last pinch sample; an empty rect means there is no baseline yet, so
     * the next move only records one.
     */
    private var lastRect: RectF = RectF(0f, 0f, 0f, 0f)
    /**
     * Horizontal finger separation, in pixels, a second pointer needs before pinching starts.
     */
    private val minZoomDistance: Float = 5f

    /**
     * Orders the corners so left <= right and top <= bottom whichever finger is where, keeping
     * width and height non-negative.
     */
    private fun makeRect(x1: Float, y1: Float, x2: Float, y2: Float): RectF {
        val left   = if (x1 > x2) x2 else x1
        val right  = if (x1 > x2) x1 else x2
        val top    = if (y1 > y2) y2 else y1
        val bottom = if (y1 > y2) y1 else y2

        return RectF(left, top, right, bottom)
    }

    private fun rectFromPointers(ev: MotionEvent): RectF {
        return makeRect(ev.getX(primaryPointer),
            ev.getY(primaryPointer),
            ev.getX(secondaryPointer),
            ev.getY(secondaryPointer))
    }

    /**
     * Fills region with the plot's current bounds on one axis shifted by a pixel delta converted
     * to data units. point is the previous touch and the lastPoint property is already the current
     * one, so the delta is previous minus current on x and current minus previous on y, as screen
     * y grows downward. Example: a span of 100 units over 500 px with a
     * 50 px drag to the right gives an offset of -10.
     */
    private fun panAxis(point: PointF, region: Region, xAxis: Boolean) {
        val deltaPx: Float
        val maxDelta: Float
        val maxPx: Int
        if(xAxis) {
            region.setMinMax(plot.bounds.getxRegion())
            deltaPx = point.x - lastPoint.x
            maxDelta = region.max.toFloat() - region.min.toFloat()
            maxPx = plot.width
        } else {
            region.setMinMax(plot.bounds.getyRegion())
            deltaPx = lastPoint.y - point.y
            maxDelta = region.max.toFloat() - region.min.toFloat()
            maxPx = plot.height
        }
        // Pixel delta times data units per pixel, added to both min and max so the span is
        // unchanged.
        val offset: Float = (deltaPx * (maxDelta / maxPx))

        region.setMin(region.min.toFloat() + offset)
        region.setMax(region.max.toFloat() + offset)

        // respect the limits of the outer boundaries
        val len = region.length().toFloat()
        // Clamping shifts the window rather than cropping it: with outer limits 0..100 and a
        // panned region of -5..45, min becomes 0 and max 0 + 50 = 50.
        if (xAxis && plot.outerLimits.getxRegion().isDefined) {
            if (region.min.toFloat() < plot.outerLimits.minX.toFloat()) {
                region.min = plot.outerLimits.minX
                region.max = region.min.toFloat() + len
            }
            if (region.max.toFloat() > plot.outerLimits.maxX.toFloat()) {
                region.max = plot.outerLimits.maxX
                region.min = region.max.toFloat() - len
            }
        } else if (!xAxis && plot.outerLimits.getyRegion().isDefined) {
            if (region.min.toFloat() < plot.outerLimits.minY.toFloat()) {
                region.min = plot.outerLimits.minY
                region.max = region.min.toFloat() + len
            }
            if (region.max.toFloat() > plot.outerLimits.maxY.toFloat()) {
                region.max = plot.outerLimits.maxY
                region.min = region.max.toFloat() - len
            }
        }
    }

    private fun onPan(ev: MotionEvent) {
        if (pan == Pan.NONE) return

        // Keep the previous point before overwriting the property, because panAxis takes the old
        // value as its argument and reads the new one from lastPoint.
        val lastPoint = lastPoint

        this.lastPoint = PointF(ev.x, ev.y)

        // An axis that is not panned reaches the listener with its Region left as constructed.
        val newDomainBoundaries = Region()
        val newRangeBoundaries = Region()

        if (EnumSet.of(Pan.HORIZONTAL, Pan.BOTH).contains(pan)) {
            panAxis(lastPoint, newDomainBoundaries, true)
            if (autoRedraw) plot.setDomainBoundaries(newDomainBoundaries.min, newDomainBoundaries.max, BoundaryMode.FIXED)
        }

        if (EnumSet.of(Pan.VERTICAL, Pan.BOTH).contains(pan)) {
            panAxis(lastPoint, newRangeBoundaries, false)
            if (autoRedraw) plot.setRangeBoundaries(newRangeBoundaries.min, newRangeBoundaries.max, BoundaryMode.FIXED)
        }
        // The listener hears of the move even when autoRedraw is false; in that case it alone must
        // apply the regions.
        listener?.onPanned(newDomainBoundaries, newRangeBoundaries)
        if (autoRedraw) plot.redraw()
    }


    /**
     * Rejects ratios that would blow up or collapse the span: infinite or NaN values from a
     * zero-size finger rect, and anything within 0.001 of zero.
     */
    private fun isValidScale(value: Float): Boolean {
        return !(value.isInfinite() || value.isNaN() || (value > -0.001 && value < 0.001))
    }

    /**
     * Returns the centre of the finger rect as a fraction of the grid rect, measured from its left
     * and bottom. Example: grid left 100, width 400, centre x 300 gives 0.5.
     */
    private fun toPivot(newRect: RectF): PointF {
        val plotWidth = plot.graph.gridRect.width()
        val plotHeight = plot.graph.gridRect.height()
        val plotLeft = plot.graph.gridRect.left
        val plotTop = plot.graph.gridRect.top

        val newRectXplot = newRect.centerX() - plotLeft
        val xPercent = newRectXplot / plotWidth

        // Screen y grows downward, so the distance is measured up from the grid bottom: top 50,
        // height 200 and centre y 100 give 150 / 200 = 0.75.
        val newRectYplot = plotTop + plotHeight - newRect.centerY()
        val yPercent = newRectYplot / plotHeight

        return PointF(xPercent, yPercent)
    }

    private fun onPinchZoom(ev: MotionEvent) {
        if (zoom == Zoom.NONE) return

        val lastRect = lastRect

        // The new rect becomes the baseline before any check below, so a rejected frame is still
        // the reference for the next one.
        this.lastRect = rectFromPointers(ev)

        // Skipped when there is no baseline yet (the rect is empty after reset) or when the
        // fingers did not move.
        if(!lastRect.isEmpty && !RectFUtils.areIdentical(lastRect, this.lastRect)) {
            val pivot = toPivot(this.lastRect)

            var scaleX = 1f
            var scaleY = 1f

            // Scale is old size over new size, so spreading the fingers gives a ratio below 1 and
            // shrinks the visible span: a width going from 100 px to 200 px gives 0.5, half the
            // data span.
            when(zoom) {
                Zoom.STRETCH_HORIZONTAL -> {
                    scaleX = lastRect.width() / this.lastRect.width()
                    if(!isValidScale(scaleX)) return
                }
                Zoom.STRETCH_VERTICAL -> {
                    scaleY = lastRect.height() / this.lastRect.height()
                    if(!isValidScale(scaleY)) return
                }
                Zoom.STRETCH_BOTH -> {
                    scaleX = lastRect.width() / this.lastRect.width()
                    scaleY = lastRect.height() / this.lastRect.height()

                    if(!isValidScale(scaleX) || !isValidScale(scaleY)) return
                }
                Zoom.SCALE -> {
                    val lastDiagonal = hypot(lastRect.height().toDouble(), lastRect.width().toDouble()).toFloat()
                    val newDiagonal = hypot(this.lastRect.height().toDouble(), this.lastRect.width().toDouble()).toFloat()
                    scaleX = lastDiagonal / newDiagonal
                    scaleY = scaleX

                    if(!isValidScale(scaleX)) return
                }
                Zoom.NONE -> return
            }

            zoomBy(scaleX, scaleY, pivot)
        }
    }

    /**
     * Clears the gesture baselines. The zero rect is empty, so the next pinch move only records a
     * baseline; dragState is left as it is.
     */
    fun reset() {
        lastPoint = PointF(0f, 0f)
        lastRect  = RectF(0f, 0f, 0f, 0f)
    }

    /**
     * Writes the new span for one axis into rect: x into left and right, y into top and bottom as
     * data min and max. The value at fraction pivotPoint keeps its fraction: bounds 0..100, pivot
     * 0.25 and scale 0.5 give offset 25, then 25 - 12.5 = 12.5 and 25 + 37.5 = 62.5, a 50-unit
     * span with 25 still a quarter in.
     */
    private fun computeZoomRect(rect: RectF, scale: Float, pivotPoint: Float, xAxis: Boolean) {
        val min: Float
        val max: Float
        if(xAxis) {
            min = plot.bounds.minX.toFloat()
            max = plot.bounds.maxX.toFloat()
        } else {
            min = plot.bounds.minY.toFloat()
            max = plot.bounds.maxY.toFloat()
        }
        val domainSpan = max - min

        // Equals min + span * pivotPoint, the data value under the pivot.
        val offset = max - domainSpan * (1 - pivotPoint)

        val maxShrink = domainSpan * scale * pivotPoint
        val maxGrow   = domainSpan * scale * (1 - pivotPoint)

        val outerLimits = plot.outerLimits

        if (xAxis) {
            val minWidth: Float = when (zoomLimit) {
                ZoomLimit.OUTER -> 0f
                ZoomLimit.MIN_TICKS -> plot.domainStepValue.toFloat()
            }

            rect.left = offset - maxShrink
            rect.right = offset + maxGrow
            // A result narrower than minWidth is widened to exactly minWidth around the same pivot
            // fraction.
            if (rect.right - rect.left < minWidth) {
                rect.left = offset - minWidth * pivotPoint
                rect.right = rect.left + minWidth
            }

            // respect outerLimits when fully defined
            if (outerLimits.isFullyDefined) {
                // Unlike pan clamping, this crops the side that overflows without shifting the
                // window, so the span can end up smaller than computed.
                if (rect.left < outerLimits.minX.toFloat()) {
                    rect.left = outerLimits.minX.toFloat()
                }
                if (rect.right > outerLimits.maxX.toFloat()) {
                    rect.right = outerLimits.maxX.toFloat()
                }
            }
        } else {
            val minHeight: Float = when (zoomLimit) {
                ZoomLimit.OUTER -> 0f
                ZoomLimit.MIN_TICKS -> plot.rangeStepValue.toFloat()
            }

            rect.top = offset - maxShrink
            rect.bottom = offset + maxGrow
            // Same widening as on x, using the range step when MIN_TICKS is set.
            if (rect.bottom - rect.top < minHeight) {
                rect.top = offset - minHeight * pivotPoint
                rect.bottom = rect.top + minHeight
            }

            // respect outerLimits when fully defined
            if (outerLimits.isFullyDefined) {
                if (rect.top < outerLimits.minY.toFloat()) {
                    rect.top = outerLimits.minY.toFloat()
                }
                if (rect.bottom > outerLimits.maxY.toFloat()) {
                    rect.bottom = outerLimits.maxY.toFloat()
                }
            }
        }
    }

    /**
     * Public, so callers can zoom with explicit scales as well as through pinches. One RectF
     * collects both axes: the listener gets the domain in left/right and the range in top/bottom,
     * and an axis the zoom mode skips is left at 0.
     */
    fun zoomBy(scaleX: Float, scaleY: Float, pivotPoint: PointF) {
        val rect = RectF()

        if (EnumSet.of(Zoom.STRETCH_HORIZONTAL, Zoom.STRETCH_BOTH, Zoom.SCALE).contains(zoom)) {
            computeZoomRect(rect, scaleX, pivotPoint.x, true)
            if (autoRedraw) plot.setDomainBoundaries(rect.left, rect.right, BoundaryMode.FIXED)
        }

        if (EnumSet.of(Zoom.STRETCH_VERTICAL, Zoom.STRETCH_BOTH, Zoom.SCALE).contains(zoom)) {
            computeZoomRect(rect, scaleY, pivotPoint.y, false)
            if (autoRedraw) plot.setRangeBoundaries(rect.top, rect.bottom, BoundaryMode.FIXED)
        }

        listener?.onZoomed(rect)
        if (autoRedraw) plot.redraw()
    }

    /**
     * Always returns true, so the gesture stream keeps arriving even when the delegate consumed
     * the event or the handler is disabled.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        var consumed = touchListener?.onTouch(view, event) ?: false
        if (enabled && !consumed) {
            when(event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    lastPoint = PointF(event.x, event.y)
                    dragState = DragState.ONE_FINGER
                }
                MotionEvent.ACTION_MOVE -> {
                    when(dragState) {
                        DragState.ONE_FINGER -> onPan(event)
                        DragState.TWO_FINGERS -> onPinchZoom(event)
                        else -> {}
                    }
                }
                MotionEvent.ACTION_UP -> reset()
                MotionEvent.ACTION_POINTER_DOWN -> {
                    lastRect = rectFromPointers(event)
                    // Only the horizontal separation is tested; the rect is normalised, so its
                    // width is never negative.
                    if(lastRect.width() > minZoomDistance || lastRect.width() < -minZoomDistance) {
                        dragState = DragState.TWO_FINGERS
                    }
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    if (dragState == DragState.TWO_FINGERS) {
                        dragState = DragState.ONE_FINGER
                        // After a pinch, panning continues from the finger still down: if index 0
                        // lifted, pointer 1 becomes the anchor, otherwise pointer 0, so the plot
                        // does not jump.
                        val pointerIndex = if (event.actionIndex == primaryPointer) secondaryPointer else primaryPointer
                        lastPoint = PointF(event.getX(pointerIndex), event.getY(pointerIndex))
                    } else {
                        // Lifting a finger outside a pinch ends the drag, and further moves do
                        // nothing until the next ACTION_DOWN.
                        dragState = DragState.NONE
                    }
                }
            }
        }

        return true
    }

    /**
     * Replaces any touch listener the plot had; use setTouchListener to keep another listener
     * running first.
     */
    fun attach(): RWPanZoom {
        plot.setOnTouchListener(this)
        return this
    }

    fun setTouchListener(listener: View.OnTouchListener?): RWPanZoom {
        touchListener = listener
        return this
    }

    fun setListener(listener: PanZoomListener?): RWPanZoom {
        this.listener = listener
        return this
    }

    /**
     * onPanned gets the domain region, then the range region; onZoomed gets the domain in
     * left/right and the range in top/bottom, all in data units.
     */
    interface PanZoomListener {
        fun onPanned(horizontalBoundaries: Region, verticalBoundaries: Region)
        fun onZoomed(
            newBoundaries: RectF
        )
    }
}
