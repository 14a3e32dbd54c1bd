// Stands in for the Mapbox Maps SDK (com.mapbox.maps): camera options and state, screen geometry.
package com.mapbox.maps

import com.mapbox.geojson.Point

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

data class ScreenCoordinate(val x: Double, val y: Double)

data class ScreenBox(val min: ScreenCoordinate, val max: ScreenCoordinate)

/** Bounds between two corners; infiniteBounds lets the box cross the antimeridian unwrapped. */
data class CoordinateBounds @JvmOverloads constructor(
    val southwest: Point,
    val northeast: Point,
    val infiniteBounds: Boolean = false,
) {
    init {
        // The SDK refuses latitudes outside [-90, 90] and an inverted latitude span.
        require(southwest.latitude() in -90.0..90.0 && northeast.latitude() in -90.0..90.0) { "latitude out of range" }
        require(southwest.latitude() <= northeast.latitude()) { "southwest is north of northeast" }
    }
}

/** The camera's full state: where it looks, at what zoom, bearing and pitch, with what padding. */
data class CameraState(
    val center: Point,
    val padding: EdgeInsets,
    val zoom: Double,
    val bearing: Double,
    val pitch: Double,
)

/** A camera change: only the fields that are set change. */
data class CameraOptions(
    val center: Point?,
    val padding: EdgeInsets?,
    val anchor: ScreenCoordinate?,
    val zoom: Double?,
    val bearing: Double?,
    val pitch: Double?,
) {
    fun toBuilder(): Builder = Builder().center(center).padding(padding).anchor(anchor).zoom(zoom).bearing(bearing).pitch(pitch)

    class Builder {
        private var center: Point? = null
        private var padding: EdgeInsets? = null
        private var anchor: ScreenCoordinate? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null

        fun center(center: Point?) = apply { this.center = center }
        fun padding(padding: EdgeInsets?) = apply { this.padding = padding }
        fun anchor(anchor: ScreenCoordinate?) = apply { this.anchor = anchor }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, padding, anchor, zoom, bearing, pitch)
    }
}

@JvmOverloads
fun CameraState.toCameraOptions(anchor: ScreenCoordinate? = null): CameraOptions =
    CameraOptions(center, padding, anchor, zoom, bearing, pitch)

/** Thrown by the style calls that fail (a layer id taken, an anchor layer missing). */
class MapboxStyleException(message: String) : RuntimeException(message)
