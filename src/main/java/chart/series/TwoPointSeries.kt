/*
 * A mutable Androidplot series of one or two points that share a single x value, updated in place
 * through its setters.
 */
package chart.series

import com.androidplot.xy.XYSeries

class TwoPointSeries(private val single: Boolean) : XYSeries {
    private var x: Double = 0.0
    private var firstY: Double = 0.0
    private var secondY: Double = 0.0

    override fun getX(index: Int) = x
    /**
     * In single mode only secondY is reported. Otherwise index 0 returns firstY and every other
     * index returns secondY.
     */
    override fun getY(index: Int) = if (index == 0 && !single) firstY else secondY

    fun setX(x: Double) {
        this.x = x
    }

    fun setSecondY(secondY: Double) {
        this.secondY = secondY
    }

    fun setFirstY(firstY: Double) {
        this.firstY = firstY
    }

    override fun getTitle() = ""

    override fun size() = if (single) 1 else 2
}
