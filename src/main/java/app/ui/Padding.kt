/*
 * Holds padding as four ints, with arithmetic on it and dp-to-pixel conversion based on display
 * density. It also converts to a double array and to Mapbox EdgeInsets. The conversions are cached
 * on first read, which works because the fields never change.
 */
package app.ui

import com.mapbox.maps.EdgeInsets
import com.evdetor.mobile.RWApp

data class Padding(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0) {
    constructor(all: Int) : this(all, all, all, all)

    operator fun plus(other: Padding): Padding = Padding(left + other.left, top + other.top, right + other.right, bottom + other.bottom)

    val doubles: DoubleArray by lazy {
        doubleArrayOf(
            left.toDouble(),
            top.toDouble(),
            right.toDouble(),
            bottom.toDouble()
        )
    }

    /**
     * Truncates toward zero; for example, 10 scaled by 2.625 gives 26.
     */
    fun scale(f: Float) = Padding(
        (left * f).toInt(),
        (top * f).toInt(),
        (right * f).toInt(),
        (bottom * f).toInt()
    )

    fun offset(off: Int) = Padding(left + off, top + off, right + off, bottom + off)

    companion object {
        // The arguments are in dp and are multiplied by the display density; for example, 16 at
        // density 3.0 gives 48 pixels.
        fun ofDp(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): Padding = Padding(left, top, right, bottom).run {
            val scale = RWApp.getApp().resources.displayMetrics.density
            scale(scale)
        }

        fun uniform(all: Int) = Padding(all).run {
            val scale = RWApp.getApp().resources.displayMetrics.density
            scale(scale)
        }
    }

    /**
     * EdgeInsets takes top, left, bottom, right, which differs from this class's constructor
     * order.
     */
    val edgeInsets: EdgeInsets by lazy {
        EdgeInsets(top.toDouble(), left.toDouble(), bottom.toDouble(), right.toDouble())
    }

    /**
     * This is a difference, not a sum: top 4 and bottom 10 give 6.
     */
    val vertical: Int
        get() = bottom - top

    val horizontal: Int
        get() = right - left
}
