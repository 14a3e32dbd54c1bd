/*
 * Lists the surface-mix categories for searches; each constant's Gson name equals its param
 * string, so parsed values and request parameters use the same text.
 */
package com.evdetor.mobile.lib.model.searches

import com.google.gson.annotations.SerializedName

enum class SurfaceComposition(val param: String) {
    @SerializedName("paved")
    Paved("paved"),
    @SerializedName("mostly_paved")
    MostlyPaved("mostly_paved"),
    @SerializedName("mixed_surfaces")
    MixedSurfaces("mixed_surfaces"),
    @SerializedName("mostly_unpaved")
    MostlyUnpaved("mostly_unpaved"),
    @SerializedName("unpaved")
    Unpaved("unpaved"),
}
