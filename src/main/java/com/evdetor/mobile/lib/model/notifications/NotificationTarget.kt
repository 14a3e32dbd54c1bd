/*
 * A tap target whose relative url is resolved against the server origin on every read.
 */
package com.evdetor.mobile.lib.model.notifications

import android.net.Uri
import app.resources2.AppUtils

class NotificationTarget(
    val type: String,
    val url: String,
    val id: Long
) {
    val uri: Uri get() = Uri.parse(AppUtils.getServerOrigin() + url)
}
