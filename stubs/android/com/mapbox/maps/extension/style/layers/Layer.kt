// Stands in for the Mapbox Maps SDK's style layers (com.mapbox.maps.extension.style.layers): a layer
// keeps its properties; once bound to a Style it is the style's own layer, so later setter calls
// update what the style holds.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.LayerPosition
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleContract
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.properties.generated.LayerProperty
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

abstract class Layer(val layerId: String, val sourceId: String?) : StyleContract.StyleLayerExtension {
    private val properties = LinkedHashMap<String, Any?>()

    /** The style this layer was added to; null until bound. */
    var delegate: Style? = null
        internal set

    abstract fun getType(): String

    /** A property as set: a number, string, list, property value or Expression. */
    fun getProperty(name: String): Any? = properties[name]

    val propertyNames: Set<String> get() = properties.keys

    protected fun setProperty(name: String, value: Any?) {
        properties[name] = if (value is LayerProperty) value.value else value
    }

    val visibility: Visibility?
        get() = (properties["visibility"] as? String)?.let { v -> Visibility.values().firstOrNull { it.value == v } }

    open fun visibility(visibility: Visibility): Layer = apply { setProperty("visibility", visibility) }

    val filter: Expression? get() = properties["filter"] as? Expression

    override fun bindTo(delegate: Style, position: LayerPosition?) {
        delegate.addStyleLayerObject(this, position)
    }

    override fun toString() = "${getType()}Layer($layerId, source=$sourceId, $properties)"

    companion object {
        /** The SDK's colour string for a colour int. */
        fun colorString(color: Int): String =
            "rgba(${(color shr 16) and 0xff}, ${(color shr 8) and 0xff}, ${color and 0xff}, ${((color ushr 24) and 0xff) / 255.0})"
    }
}

fun Style.getLayer(layerId: String): Layer? = styleLayerObject(layerId)

fun Style.addLayer(layer: StyleContract.StyleLayerExtension) = layer.bindTo(this)

fun Style.addLayerBelow(layer: StyleContract.StyleLayerExtension, below: String?) =
    layer.bindTo(this, LayerPosition(null, below, null))

fun Style.addLayerAbove(layer: StyleContract.StyleLayerExtension, above: String?) =
    layer.bindTo(this, LayerPosition(above, null, null))
