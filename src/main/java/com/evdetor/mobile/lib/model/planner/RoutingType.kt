/*
 * Routing modes, each tied to a vehicle type except LINES; serialized as ordinal strings.
 */
package com.evdetor.mobile.lib.model.planner

import com.evdetor.mobile.core.model.VehicleType
import kotlinx.serialization.Serializable

@Serializable(with = RoutingTypeSerializer::class)
enum class RoutingType(val vehicle: VehicleType?) {
    WALKING(VehicleType.FOOT),
    CYCLING(VehicleType.BIKE),
    DRIVING(VehicleType.CAR),
    LINES(null),
}
