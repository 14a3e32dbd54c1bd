package averaging

/**
 * Running average of time-stamped readings.
 */
interface Averager {
  fun addValue(time: Long, value: Double)
  fun average(): Double
}
