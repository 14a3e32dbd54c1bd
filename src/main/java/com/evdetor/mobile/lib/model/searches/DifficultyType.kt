/*
 * Lists the difficulty levels a search result can carry, each mapped by Gson to its lowercase text
 * key.
 */
package com.evdetor.mobile.lib.model.searches

import com.google.gson.annotations.SerializedName

enum class DifficultyType {
    @SerializedName("unknown")
    Unknown,

    @SerializedName("casual")
    Casual,

    @SerializedName("easy")
    Easy,

    @SerializedName("moderate")
    Moderate,

    @SerializedName("hard")
    Hard,

    @SerializedName("multi-day")
    MultiDay
}
