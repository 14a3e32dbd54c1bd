/*
 * Gson-mapped meta block shared by explore and keyword search responses: API version, troute type
 * and explore properties.
 */
package com.evdetor.mobile.lib.jobs.net.searches

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.lib.model.troutes.Troute

@Keep
@Suppress("unused")
class SearchesMeta {
    @SerializedName("api_version")
    var apiVersion: Int? = null

    var type: Troute.Type? = null

    @SerializedName("explore")
    var explore: SearchProperties? = null
}
