/*
 * Gives each POI a marker drawable derived from its type code, for Java callers too.
 */
@file:JvmName("POIExtensionKt")

package com.evdetor.mobile.lib.model.tracks

val POI.markerRes: Int get() {
    return POIExtension.getMarkerRes(t)
}
