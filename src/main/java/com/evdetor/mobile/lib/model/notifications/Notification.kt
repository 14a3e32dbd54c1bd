/*
 * Holds one notification as the server sends it, with an optional image, tap targets, two actions,
 * and read and archive state.
 */
package com.evdetor.mobile.lib.model.notifications

import app.main.RWAppHelper
import app.resources2.AppUtils
import java.util.Date

class Notification(
    val id: String,
    val title: String,
    val rich_title: String,
    val lockscreen_hint: String,
    val image: String?,
    val image_target: NotificationTarget?,
    val text_target: NotificationTarget?,
    val cta_primary: CallToAction?,
    val cta_secondary: CallToAction?,
    val updated_at: Date,
    val read_status: ReadStatus,
    val archived: Boolean,
    var completed_cta: CallToAction?,
) {
    fun getImageUrl(): String? {
        // A relative image path gets the server origin prefixed; a null image stays null.
        return image?.let { partial -> AppUtils.getServerOrigin(RWAppHelper.instance) + partial }
    }
}
