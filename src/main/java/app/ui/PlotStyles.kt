/*
 * Holds Androidplot LineAndPointFormatter presets for XY series. Each preset picks which of its
 * fill, line and vertex paints show by setting the others to fully transparent #00000000. Stroke
 * widths are given in dp and converted to pixels through the app's display density. Every property
 * except alertLine is built once per PlotStyles object, so series sharing one share its mutable
 * paints.
 */
package app.ui

import android.graphics.Color
import com.androidplot.xy.LineAndPointFormatter
import com.evdetor.mobile.RWApp

class PlotStyles {

    /**
     * With density 2.0, 2 dp gives 4.5; the added 0.5 stays in the float result because nothing
     * truncates it.
     */
    private fun dpToPx(dp: Float): Float {
        return (dp * RWApp.getApp().resources.displayMetrics.density) + 0.5f
    }

    /**
     * Only a 2 dp opaque white line is drawn.
     */
    val whiteLine = LineAndPointFormatter().apply {
        fillPaint.color = Color.parseColor("#00000000")

        linePaint.color = Color.parseColor("#FFFFFFFF")
        linePaint.strokeWidth = dpToPx(2.0f)

        vertexPaint.color = Color.parseColor("#00000000")
    }

    /**
     * Only 10 dp opaque white points are drawn; the line is transparent despite its width.
     */
    val whiteVertex = LineAndPointFormatter().apply {
        fillPaint.color = Color.parseColor("#00000000")

        linePaint.color = Color.parseColor("#00000000")
        linePaint.strokeWidth = dpToPx(2.0f)

        vertexPaint.color = Color.parseColor("#FFFFFFFF")
        vertexPaint.strokeWidth = dpToPx(10.0f)
    }

    /**
     * Only the area fill shows, in red at alpha 0x77.
     */
    val orangeVertex = LineAndPointFormatter().apply {
        linePaint.strokeWidth = dpToPx(1.0f)
        linePaint.color = Color.parseColor("#00000000")

        vertexPaint.color = Color.parseColor("#00000000")

        fillPaint.color = Color.parseColor("#77AA0000")
    }

    /**
     * Same colour as blueLineAlt but 1 dp wide instead of 2.
     */
    val blueLine = LineAndPointFormatter().apply {
        fillPaint.color = Color.parseColor("#00000000")

        linePaint.strokeWidth = dpToPx(1.0f)
        linePaint.color = Color.parseColor("#FF6982FF")

        vertexPaint.color = Color.parseColor("#00000000")
    }

    val blueLineAlt = LineAndPointFormatter().apply {
        fillPaint.color = Color.parseColor("#00000000")

        linePaint.color = Color.parseColor("#FF6982ff")
        linePaint.strokeWidth = dpToPx(2.0f)

        vertexPaint.color = Color.parseColor("#00000000")
    }

    val blueVertex = LineAndPointFormatter().apply {
        fillPaint.color = Color.parseColor("#00000000")

        linePaint.color = Color.parseColor("#00000000")
        linePaint.strokeWidth = dpToPx(2.0f)

        vertexPaint.color = Color.parseColor("#FF6982FF")
        vertexPaint.strokeWidth = dpToPx(5.0f)
    }

    /**
     * Despite the name, the fill is transparent and only 12 dp opaque vertices are drawn.
     */
    val redFill = LineAndPointFormatter().apply {
        fillPaint.color = Color.parseColor("#00000000")

        linePaint.color = Color.parseColor("#00000000")
        linePaint.strokeWidth = dpToPx(2.0f)

        vertexPaint.color = Color.parseColor("#FFFA6400")
        vertexPaint.strokeWidth = dpToPx(12.0f)
    }

    // A fresh formatter is built on every access
    val alertLine: LineAndPointFormatter
        get() = LineAndPointFormatter().apply {
            fillPaint.color = Color.parseColor("#99FF0000")

            linePaint.strokeWidth = dpToPx(1.0f)
            linePaint.color = Color.parseColor("#99FF0000")

            vertexPaint.color = Color.parseColor("#00000000")
        }
}
