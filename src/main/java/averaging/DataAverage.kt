package averaging

/**
 * Plain mean of every reading added; 0.0 until the first one arrives.
 */
class DataAverage : Averager {
  private var sum = 0.0
  private var count = 0

  override fun addValue(time: Long, value: Double) {
    sum += value
    count++
  }

  override fun average(): Double = if (count == 0) 0.0 else sum / count
}
