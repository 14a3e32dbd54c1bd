package smoothing

import java.util.ArrayDeque

/**
 * Moving average over the last windowSize samples. The sample time is taken for the callers'
 * record only; every sample in the window weighs the same.
 */
class Smoother(private val windowSize: Int) {
    private val samples = ArrayDeque<Double>(windowSize)
    private var sum = 0.0

    fun smooth(time: Long, value: Double): Double {
        samples.addLast(value)
        sum += value
        while (samples.size > windowSize) {
            sum -= samples.removeFirst()
        }
        return sum / samples.size
    }
}
