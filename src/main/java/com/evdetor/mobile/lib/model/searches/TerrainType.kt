/*
 * Terrain categories that Gson reads from lowercase JSON names, including an explicit unknown
 * value.
 */
package com.evdetor.mobile.lib.model.searches

import com.google.gson.annotations.SerializedName

enum class TerrainType {
    @SerializedName("unknown") Unknown,
    @SerializedName("flat") Flat,
    @SerializedName("rolling") Rolling,
    @SerializedName("climbing") Climbing
}
