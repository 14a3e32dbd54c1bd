// Stands in for the Mapbox Maps SDK's generated layer types (line, symbol, circle, fill, raster, sky)
// with the properties this app sets, and their DSL functions.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.SkyType
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    override fun getType() = "line"
    override fun visibility(visibility: Visibility) = apply { super.visibility(visibility) }
    fun filter(filter: Expression) = apply { setProperty("filter", filter) }
    fun lineWidth(width: Double) = apply { setProperty("line-width", width) }
    fun lineColor(color: String) = apply { setProperty("line-color", color) }
    fun lineColor(color: Int) = apply { setProperty("line-color", colorString(color)) }
    fun lineCap(cap: LineCap) = apply { setProperty("line-cap", cap) }
    fun lineGapWidth(width: Double) = apply { setProperty("line-gap-width", width) }
    fun lineDasharray(dashes: List<Double>) = apply { setProperty("line-dasharray", dashes) }
}

class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    override fun getType() = "symbol"
    override fun visibility(visibility: Visibility) = apply { super.visibility(visibility) }
    fun filter(filter: Expression) = apply { setProperty("filter", filter) }
    fun iconImage(image: String) = apply { setProperty("icon-image", image) }
    fun iconImage(image: Expression) = apply { setProperty("icon-image", image) }
    fun iconAllowOverlap(allow: Boolean) = apply { setProperty("icon-allow-overlap", allow) }
    fun iconAnchor(anchor: IconAnchor) = apply { setProperty("icon-anchor", anchor) }
    fun iconRotationAlignment(alignment: IconRotationAlignment) = apply { setProperty("icon-rotation-alignment", alignment) }
    fun iconPitchAlignment(alignment: IconPitchAlignment) = apply { setProperty("icon-pitch-alignment", alignment) }
    fun iconRotate(rotate: Double) = apply { setProperty("icon-rotate", rotate) }
    fun iconRotate(rotate: Expression) = apply { setProperty("icon-rotate", rotate) }
    fun iconOpacity(opacity: Double) = apply { setProperty("icon-opacity", opacity) }
    fun iconOpacity(opacity: Expression) = apply { setProperty("icon-opacity", opacity) }
    fun textField(text: String) = apply { setProperty("text-field", text) }
    fun textField(text: Expression) = apply { setProperty("text-field", text) }
    fun textFont(fonts: List<String>) = apply { setProperty("text-font", fonts) }
    fun textSize(size: Double) = apply { setProperty("text-size", size) }
    fun textColor(color: String) = apply { setProperty("text-color", color) }
    fun textColor(color: Int) = apply { setProperty("text-color", colorString(color)) }
    fun textIgnorePlacement(ignore: Boolean) = apply { setProperty("text-ignore-placement", ignore) }
    fun textAllowOverlap(allow: Boolean) = apply { setProperty("text-allow-overlap", allow) }
    fun textOffset(offset: List<Double>) = apply { setProperty("text-offset", offset) }
    fun textAnchor(anchor: TextAnchor) = apply { setProperty("text-anchor", anchor) }
    fun symbolSortKey(key: Double) = apply { setProperty("symbol-sort-key", key) }
    fun symbolSortKey(key: Expression) = apply { setProperty("symbol-sort-key", key) }
}

class CircleLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    override fun getType() = "circle"
    override fun visibility(visibility: Visibility) = apply { super.visibility(visibility) }
    fun filter(filter: Expression) = apply { setProperty("filter", filter) }
    fun circleColor(color: String) = apply { setProperty("circle-color", color) }
    fun circleColor(color: Int) = apply { setProperty("circle-color", colorString(color)) }
    fun circleOpacity(opacity: Double) = apply { setProperty("circle-opacity", opacity) }
    fun circleRadius(radius: Double) = apply { setProperty("circle-radius", radius) }
    fun circleStrokeColor(color: String) = apply { setProperty("circle-stroke-color", color) }
    fun circleStrokeColor(color: Int) = apply { setProperty("circle-stroke-color", colorString(color)) }
    fun circleStrokeWidth(width: Double) = apply { setProperty("circle-stroke-width", width) }
}

class FillLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    override fun getType() = "fill"
    override fun visibility(visibility: Visibility) = apply { super.visibility(visibility) }
    fun filter(filter: Expression) = apply { setProperty("filter", filter) }
    fun fillColor(color: String) = apply { setProperty("fill-color", color) }
    fun fillColor(color: Int) = apply { setProperty("fill-color", colorString(color)) }
}

class RasterLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    override fun getType() = "raster"
    override fun visibility(visibility: Visibility) = apply { super.visibility(visibility) }
    fun rasterOpacity(opacity: Double) = apply { setProperty("raster-opacity", opacity) }
}

interface SkyLayerDsl {
    fun skyType(skyType: SkyType): SkyLayer
}

class SkyLayer(layerId: String) : Layer(layerId, null), SkyLayerDsl {
    override fun getType() = "sky"
    override fun skyType(skyType: SkyType) = apply { setProperty("sky-type", skyType) }
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit): LineLayer = LineLayer(layerId, sourceId).apply(block)

fun symbolLayer(layerId: String, sourceId: String, block: SymbolLayer.() -> Unit): SymbolLayer = SymbolLayer(layerId, sourceId).apply(block)

fun circleLayer(layerId: String, sourceId: String, block: CircleLayer.() -> Unit): CircleLayer = CircleLayer(layerId, sourceId).apply(block)

fun fillLayer(layerId: String, sourceId: String, block: FillLayer.() -> Unit): FillLayer = FillLayer(layerId, sourceId).apply(block)

fun rasterLayer(layerId: String, sourceId: String, block: RasterLayer.() -> Unit): RasterLayer = RasterLayer(layerId, sourceId).apply(block)

fun skyLayer(layerId: String, block: SkyLayerDsl.() -> Unit): SkyLayer = SkyLayer(layerId).apply(block)
