// Stands in for the Mapbox Maps SDK's layer property values (com.mapbox.maps.extension.style.layers.properties).
package com.mapbox.maps.extension.style.layers.properties.generated

interface LayerProperty {
    val value: String
}

enum class Visibility(override val value: String) : LayerProperty { VISIBLE("visible"), NONE("none") }

enum class LineCap(override val value: String) : LayerProperty { BUTT("butt"), ROUND("round"), SQUARE("square") }

enum class IconAnchor(override val value: String) : LayerProperty {
    CENTER("center"), LEFT("left"), RIGHT("right"), TOP("top"), BOTTOM("bottom"),
    TOP_LEFT("top-left"), TOP_RIGHT("top-right"), BOTTOM_LEFT("bottom-left"), BOTTOM_RIGHT("bottom-right")
}

enum class TextAnchor(override val value: String) : LayerProperty {
    CENTER("center"), LEFT("left"), RIGHT("right"), TOP("top"), BOTTOM("bottom"),
    TOP_LEFT("top-left"), TOP_RIGHT("top-right"), BOTTOM_LEFT("bottom-left"), BOTTOM_RIGHT("bottom-right")
}

enum class IconPitchAlignment(override val value: String) : LayerProperty { MAP("map"), VIEWPORT("viewport"), AUTO("auto") }

enum class IconRotationAlignment(override val value: String) : LayerProperty { MAP("map"), VIEWPORT("viewport"), AUTO("auto") }

enum class SkyType(override val value: String) : LayerProperty { GRADIENT("gradient"), ATMOSPHERE("atmosphere") }
