/*
 * Maps the JSON type strings to constants; the names differ in two cases, where "location" becomes
 * Place and "saved_query" becomes Keyword.
 */
package com.evdetor.mobile.lib.model.searches

import com.google.gson.annotations.SerializedName

enum class KeywordSearchResultType {
    @SerializedName("default") Default,
    @SerializedName("location") Place,
    @SerializedName("route") Route,
    @SerializedName("club") Club,
    @SerializedName("point") Point,
    @SerializedName("user") User,
    @SerializedName("region") Region,
    @SerializedName("collection") Collection,
    @SerializedName("saved_query") Keyword
}
