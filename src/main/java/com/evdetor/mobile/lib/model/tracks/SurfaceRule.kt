/*
 * Holds one regional rule: a bounding box plus the surface type to assume for each road class
 * inside it.
 */
package com.evdetor.mobile.lib.model.tracks

import com.evdetor.mobile.core.model.LatLngBounds
import kotlinx.serialization.Serializable

@Serializable
class SurfaceRule (
    val bbox: LatLngBounds,
    val map: Map<@Serializable(with = RoadClass.StrIntSerializer::class) RoadClass, @Serializable(with = SurfaceType.IntSerializer::class) SurfaceType>
)
