/*
 * Holds a push application record, built empty or from a server JSON object.
 */
package com.evdetor.mobile.lib.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONException
import org.json.JSONObject

@Parcelize
class PushApplication(var id: String, var name: String, var isDefault: Boolean, var icon: String?) : Parcelable {
    constructor(): this("", "", false, null)

    /**
     * Missing "id" or "name" throws JSONException; "default" falls back to false, and a missing or
     * blank "icon" becomes null.
     */
    @Throws(JSONException::class)
    constructor(obj: JSONObject): this(
        obj.getString("id"),
        obj.getString("name"),
        obj.optBoolean("default", false),
        obj.optString("icon", "").let { if (it.isBlank()) null else it })
}
