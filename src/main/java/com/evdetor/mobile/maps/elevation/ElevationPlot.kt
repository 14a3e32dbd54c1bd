/*
 * Configures an androidplot XYPlot for the elevation chart, with a white background, no legend or
 * titles, no margins or padding, and a graph that fills the view. Line labels on the left and
 * bottom edges are black, scaled by screen density and use TruncatingFormat. When roundedEdges is
 * set, onDraw clips to a cached rounded-rectangle path, lets the plot draw, and then strokes the
 * same path as a border. onLayout drops the cached path when the bounds change, so the next draw
 * rebuilds it at the new size.
 */
package com.evdetor.mobile.maps.elevation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet

import com.androidplot.Plot
import com.androidplot.ui.Insets
import com.androidplot.ui.Size
import com.androidplot.ui.SizeMode
import com.androidplot.xy.XYGraphWidget
import com.androidplot.xy.XYPlot
import com.evdetor.mobile.core.model.TruncatingFormat

import nl.snp.mobile.R

class ElevationPlot @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) :
  XYPlot(context, attrs, defStyleAttr) {

  /**
   * Pixels per density-independent unit, used to scale the stroke, the corner radius, the insets
   * and the label offset.
   */
  private val displayUnit by lazy { resources.displayMetrics.density }
  private val roundBorderPaint: Paint by lazy {
    Paint().apply {
      strokeWidth = displayUnit * 2
      color = resources.getColor(R.color.gray_EF)
      style = Paint.Style.STROKE
    }
  }

  /**
   * A null value means the path is built on the next call to clipPathOrCreate.
   */
  private var clipPath: Path? = null
  private fun clipPathOrCreate(): Path {
    clipPath?.also { return@clipPathOrCreate it }

    // Falls back to 5 units when roundedEdges is null; for example, density 2 gives a 10 px
    // radius.
    val useRadius = (roundedEdges ?: 5) * displayUnit
    Path().apply {
      addRoundRect(
        0F, 0F, width.toFloat(), height.toFloat(),
        (useRadius), (useRadius),
        Path.Direction.CCW
      )
    }.also { path ->
      clipPath = path
      return@clipPathOrCreate path
    }
  }

  /**
   * Corner radius in density units, read only when the clip path is built; null turns off both the
   * clipping and the border.
   */
  var roundedEdges: Int? = null

  init {
    setBorderStyle(Plot.BorderStyle.NONE, null, null)
    borderPaint.color = Color.WHITE
    setPlotMargins(0F, 0F, 0F, 0F)
    setPlotPadding(0F, 0F, 0F, 0F)
    setBackgroundColor(Color.WHITE)
    backgroundPaint.color = Color.WHITE
    // Removing these widgets from the layout manager leaves the graph widget as the only one laid
    // out.
    layoutManager.remove(legend)
    layoutManager.remove(title)
    layoutManager.remove(domainTitle)
    layoutManager.remove(rangeTitle)
    setUserDomainOrigin(0)

    // Zero offsets with FILL in both directions make the graph take the whole width and height.
    val defaultSize = Size(0F, SizeMode.FILL, 0F, SizeMode.FILL)
    graph.setSize(defaultSize)

    // setup default axis config
    setAxesEnabled(true)

    val leftLlStyle = graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT)
    setPaintAndStyle(leftLlStyle)
    val bottomLlStyle = graph.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM)
    setPaintAndStyle(bottomLlStyle)
    // Right alignment makes each left-edge label end at its anchor x instead of starting there.
    graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT).paint.textAlign = Paint.Align.RIGHT

    graph.setLineLabelRenderer(
      XYGraphWidget.Edge.LEFT,
      LabelOffsetRenderer(0f, displayUnit * 4)
    )

    // make the graph backgrounds transparent
    graph.backgroundPaint.color = Color.TRANSPARENT
    graph.gridBackgroundPaint.color = Color.TRANSPARENT
  }

  private fun setPaintAndStyle(llStyle: XYGraphWidget.LineLabelStyle) {
    llStyle.paint.color = Color.BLACK
    llStyle.paint.textSize = 12 * resources.displayMetrics.density
    llStyle.format = TruncatingFormat(false)
  }

  /**
   * Draws each label at its given position plus a fixed offset, and ignores useForeground.
   */
  private class LabelOffsetRenderer(private val labelOffsetX: Float, private val labelOffsetY: Float) :
    XYGraphWidget.LineLabelRenderer() {
    override fun drawLabel(
      canvas: Canvas,
      text: String,
      font: Paint,
      x: Float,
      y: Float,
      useForeground: Boolean
    ) {
      canvas.drawText(text, x + labelOffsetX, y + labelOffsetY, font)
    }
  }

  /**
   * The clip is applied before super so the plot stays inside the corners, and the border is drawn
   * afterwards so it lies on top of the plot.
   */
  override fun onDraw(canvas: Canvas?) {
    if (roundedEdges != null && canvas != null) {
      canvas.clipPath(clipPathOrCreate())
    }

    super.onDraw(canvas)

    // redraw the border on top of the graph
    if (roundedEdges != null && canvas != null) {
      canvas.drawPath(clipPathOrCreate(), roundBorderPaint)
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // The path was sized from width and height, so it is dropped only when the layout reports a
    // change.
    if (changed) {
      // bounds may have changed
      clipPath = null
    }
  }

  /**
   * When on, labels are drawn on the left and bottom edges and the insets leave room for them;
   * when off, no edge gets labels, the label insets are zero, and one grid inset is negative (2
   * units).
   */
  fun setAxesEnabled(on: Boolean) {
    if (on) {
      graph.setGridInsets(Insets(4 * displayUnit, 16 * displayUnit, 28 * displayUnit, 4 * displayUnit))
      graph.setLineLabelEdges(XYGraphWidget.Edge.LEFT, XYGraphWidget.Edge.BOTTOM)
      graph.setLineLabelInsets(Insets(0F, 0F, 24 * displayUnit, 0F))
    } else {
      graph.setGridInsets(Insets(-2 * displayUnit, 0F, 0F, 0F))
      graph.setLineLabelEdges()
      graph.setLineLabelInsets(Insets(0F, 0F, 0F, 0F))
    }
  }
}
