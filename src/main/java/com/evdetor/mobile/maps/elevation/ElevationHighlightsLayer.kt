/*
 * Draws translucent bands over horizontal ranges of the view and turns touches into a selected
 * range. Each area's start and end are fractions from 0 to 1 of the padded width. Setting areas
 * triggers a redraw, and onDraw paints only the areas whose show flag is set. Touches pass from
 * onTouchEvent to a gesture detector, whose press, scroll and tap callbacks give the touch x to
 * selectArea. selectArea converts x into a fraction and publishes the matching area, or null, on
 * areaSelected.
 */
package com.evdetor.mobile.maps.elevation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.view.GestureDetectorCompat

import app.main.RWAppHelper
import app.resources2.AppUtils
import com.evdetor.mobile.managers.ElevationProfileViewModel.HighlightedViewportArea
import logging.Logger2

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import nl.snp.mobile.R

class ElevationHighlightsLayer @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) :
  View(context, attrs, defStyleAttr) {

  /**
   * Used for shown areas that are not active, while selectedPaint marks the active one.
   */
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = AppUtils.getColor(R.color.gray_61)
    alpha = 128
  }

  private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = AppUtils.getColor(R.color.dark_purple)
    alpha = 128
  }

  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 3f
    color = Color.CYAN
  }

  /**
   * A null or empty list draws nothing, and every assignment calls invalidate, even when the same
   * list is assigned again.
   */
  var areas: List<HighlightedViewportArea>? = null
    set(value) {
      field = value
      invalidate()
    }

  /**
   * Holds the latest result of selectArea, so collectors receive null whenever a touch falls
   * outside every area.
   */
  private val _areaSelected = MutableStateFlow<HighlightedViewportArea?>(null)
  val areaSelected: StateFlow<HighlightedViewportArea?> = _areaSelected.asStateFlow()

  override fun onDraw(canvas: Canvas) {
    Logger2.debug("onDraw: $width x $height areas ${areas?.size}")
    val left = paddingLeft.toFloat()
    val right = width.toFloat() - paddingRight
    val top = paddingTop.toFloat()
    val bottom = height.toFloat() - paddingBottom
    val width = right - left

    val height = height

    canvas.drawColor(0) // clear

    // maps a relative position (0..1) to an x coordinate inside the padded area
    fun toPixelX(d: Double): Float = (left + (d * width)).toFloat()

    // Areas are painted in list order, so a later overlapping area covers an earlier one; with
    // padding 10 on each side of a 200 px view, the inner width is 180 and start 0.25 maps to x =
    // 10 + 45 = 55.
    areas
      ?.asSequence()
      ?.filter { it.show }
      ?.forEach { area ->
        val paint = if (area.active) selectedPaint else fillPaint
        canvas.drawRect(toPixelX(area.start), top, toPixelX(area.end), bottom, paint)
      }
  }

  private fun selectArea(v: Float) {
    val left = paddingLeft.toFloat()

    // The fraction is (v - left) / inner width, with v in view coordinates. For example, with left
    // padding 10 and inner width 190, v = 105 gives 95 / 190 = 0.5.
    val rel = v - left
    val relWidth = (this.right - this.left - paddingLeft - paddingRight).toDouble()
    val param = rel / relWidth
    // find returns the first match in list order, and both bounds are inclusive, so a point on a
    // shared boundary picks the earlier area.
    _areaSelected.value = areas?.find { it.start <= param && it.end >= param }

    Logger2.debug("selectArea: raw $v rel $rel width $relWidth param $param selected ${_areaSelected.value}")
  }

  /**
   * All three callbacks feed the touch x to selectArea, so pressing, dragging and tapping each
   * update the selection; onScroll uses e2, the current pointer position.
   */
  private val gestureDetector = GestureDetectorCompat(RWAppHelper.instance, object :
    GestureDetector.SimpleOnGestureListener() {
    override fun onShowPress(e: MotionEvent) {
      this@ElevationHighlightsLayer.performClick()
      this@ElevationHighlightsLayer.selectArea(e.x)
    }

    override fun onScroll(
      e1: MotionEvent,
      e2: MotionEvent,
      distanceX: Float,
      distanceY: Float
    ): Boolean {
      this@ElevationHighlightsLayer.selectArea(e2.x)
      return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
      this@ElevationHighlightsLayer.selectArea(e.x)
      return true
    }
  })

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    Logger2.debug("onTouchEvent $event")
    gestureDetector.onTouchEvent(event)
    return true
  }
}
