/*
 * Read state; Gson maps it from the lowercase strings "unseen" and "seen".
 */
package com.evdetor.mobile.lib.model.notifications

import com.google.gson.annotations.SerializedName

enum class ReadStatus {
    @SerializedName("unseen") Unseen,
    @SerializedName("seen") Seen
}
