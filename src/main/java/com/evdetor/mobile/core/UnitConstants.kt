/*
 * Holds a shared speed threshold and unit conversion factors in a companion object, plus a default
 * integer range exposed to Java as a static getter.
 */
package com.evdetor.mobile.core

open class UnitConstants {

  companion object {
    const val MOVING_SPEED_THRESHOLD: Double = 0.88888888888

    // Conversion Rates or Other Useful Values
    const val FIFTY_MPH_IN_MPS: Double = 22.352

    const val KM_PER_METER: Double = 0.001
    const val FEET_PER_METER: Double = 3.2808399
    const val MILES_PER_METER: Double = 0.000621371192
    const val MILES_PER_KM: Double = 0.621371
    const val METERS_PER_KM: Double = 1000.0
    const val METERS_PER_MILE: Double = 1609.344
    /**
     * Scales a temperature difference only; for example, a 10 °C difference is 18 °F.
     */
    const val FAHRENHEIT_PER_CELSIUS_DEGREE: Double = 1.8

    private val defaultRange = (-5000..500)

    @JvmStatic
    fun getDefaultRange() = defaultRange
  }
}
