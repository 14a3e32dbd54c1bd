/*
 * Builds a padded axis range with an even step from a data minimum and maximum. computeRange first
 * widens a zero-width range and lowers a nonzero minimum slightly. It then picks a round step near
 * the view size divided by the target division count and snaps both padded ends outward to
 * multiples of that step. The resulting AxisScale keeps the raw bounds, the padded bounds and the
 * step together.
 */
package chart.series

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

class AxisScale(
    val min: Double = 0.0,
    val max: Double = 0.0,
    val padMin: Double = 0.0,
    val padMax: Double = 0.0,
    val step: Double = 0.0
) {
    val padRange get() = padMax - padMin

    override fun toString() = "${super.toString()}($min-$max pad ${padMin}-${padMax} step $step)"

    companion object {

        // Rounds rawSize to a "nice" value: 1, 2, 5 or 10 times a power of ten
        private fun niceStep(rawSize: Double, roundUp: Boolean): Double {
            // rawSize is split into mantissa times 10^exp10; for 0.37, exp10 is -1 and mantissa
            // 3.7. rawSize must be positive, because log10 of zero or a negative value is not
            // finite.
            val exp10 = floor(log10(rawSize))
            val mantissa = rawSize / 10.0.pow(exp10)
            val niceMantissa = when {
                // With roundUp the mantissa goes to 1, 2, 5 or 10 at thresholds 1.5, 3 and 7.
                // Otherwise it goes to the smallest of these at or above it, so 1.2 gives 1 in
                // this branch but 2 in the other.
                roundUp -> when {
                    mantissa < 1.5 -> 1.0
                    mantissa < 3.0 -> 2.0
                    mantissa < 7.0 -> 5.0
                    else -> 10.0
                }

                else -> when {
                    mantissa <= 1.0 -> 1.0
                    mantissa <= 2.0 -> 2.0
                    mantissa <= 5.0 -> 5.0
                    else -> 10.0
                }
            }
            return niceMantissa * 10.0.pow(exp10)
        }

        fun computeRange(
            min: Double,
            max: Double,
            targetDivisions: Int = 10,
            allowNegative: Boolean = false
        ): AxisScale {
            // A zero-width range gets one unit of height so the step has a positive size. A
            // nonzero min is lowered by 0.5% of the span.
            var niceMax = if (min == max) min + 1 else max
            var niceMin = if (min == 0.0) 0.0 else min - (niceMax - min) * 0.005

            val viewSize = niceMax - niceMin
            // Example: min 12 and max 87 give niceMin 11.625 and viewSize 75.375. Rounded, that is
            // 100, and 100 / 10 is a step of 10. The padded range then becomes 10..90.
            val rawStep = niceStep(viewSize, false) / targetDivisions
            val step = niceStep(rawStep, true)

            niceMin = floor(niceMin / step) * step
            // Without allowNegative, a padded minimum below zero is clamped to zero.
            if (!allowNegative) niceMin = niceMin.coerceAtLeast(0.0)
            niceMax = ceil(niceMax / step) * step

            return AxisScale(min, max, niceMin, niceMax, step)
        }
    }
}
