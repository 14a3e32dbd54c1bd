// Stands in for the Mapbox Maps SDK (com.mapbox.maps): rendered-feature queries and their answers.
package com.mapbox.maps

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.Value
import com.mapbox.geojson.Feature

/** The screen area to query: a box, a point or a polygon of screen coordinates (taken by its bounds). */
class RenderedQueryGeometry(val screenBox: ScreenBox) {
    constructor(point: ScreenCoordinate) : this(ScreenBox(point, point))
    constructor(shape: List<ScreenCoordinate>) : this(
        ScreenBox(
            ScreenCoordinate(shape.minOf { it.x }, shape.minOf { it.y }),
            ScreenCoordinate(shape.maxOf { it.x }, shape.maxOf { it.y })
        )
    )
}

/** layerIds limits the query to those layers (null: all layers); filter is not evaluated here. */
class RenderedQueryOptions(val layerIds: List<String>?, val filter: Value?)

class QueriedFeature(val feature: Feature, val source: String, val sourceLayer: String?, val state: Value)

fun interface QueryFeaturesCallback {
    fun run(features: Expected<String, List<QueriedFeature>>)
}

class FeatureExtensionValue(val value: Value?, val featureCollection: List<Feature>?)

fun interface QueryFeatureExtensionCallback {
    fun run(extension: Expected<String, FeatureExtensionValue>)
}
