package com.evdetor.mobile.lib.jobs.net.photos

import androidx.annotation.Keep
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.api.V3Response

/**
 * Empty when the response has no photos field.
 */
@Keep
class PhotosResponse : V3Response() {
    var photos: List<Photo> = listOf()
        private set
}
