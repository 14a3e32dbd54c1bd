/*
 * Holds a server-sent dialog's texts and optional accept link, parsed into a Uri on every read and
 * null when absent.
 */
package com.evdetor.mobile.lib.model

import android.net.Uri

class ServerDialog(
    val title: String,
    val body: String = "",
    val accept: String? = null,
    val dismiss: String? = null,
    val acceptUrl: String? = null,
    val requireAccept: Boolean? = null
) {
    constructor() : this("")

    val acceptUri: Uri? get() {
        val url = acceptUrl ?: return null
        return Uri.parse(url)
    }
}
