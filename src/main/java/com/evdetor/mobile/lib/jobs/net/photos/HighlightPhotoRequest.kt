package com.evdetor.mobile.lib.jobs.net.photos

import app.jobs.net.ParamsRequest

/**
 * Makes the photo the cover (highlighted photo) of the route, trip or event it belongs to.
 */
class HighlightPhotoRequest(private val photoId: String) : ParamsRequest() {
    override fun getPath(): String = "/photos/$photoId/highlight.json"
}
