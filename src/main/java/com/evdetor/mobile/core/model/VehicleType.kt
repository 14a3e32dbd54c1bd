/*
 * Enumerates the kinds of vehicle or travel mode a value can name.
 */
package com.evdetor.mobile.core.model

enum class VehicleType {
    CAR,
    BIKE,
    FOOT,
    HIKE,
    MTB,
    RACINGBIKE,
    SCOOTER,
    TRUCK,
    SMALL_TRUCK
}
