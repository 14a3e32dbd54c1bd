/*
 * TrackPosition value with a mutable elevation; copying one whose pos is null throws
 * NullPointerException.
 */
package com.evdetor.mobile.core.model

class ConcreteTP(
    override val pos: LatLng,
    override val dist: Double,
    override var ele: Double = -6000.0
) :
    TrackPosition {
    constructor(tp: TrackPosition) : this(tp.pos!!, tp.dist, tp.ele)
}
