/*
 * Plain holder pairing a control point's position and index with optional edit segments on either
 * side.
 */
package app.maplayers

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.model.planner.EditSegment

class ControlPoint(
    val latLng: LatLng,
    val index: Int,
    val prevSegment: EditSegment?,
    val nextSegment: EditSegment?,
)
