package com.evdetor.mobile.fragments.maps

import java.net.URLEncoder

/**
 * Only the value is URL-encoded, so "#9174C2" becomes "%239174C2"; keys go out raw.
 */
internal object PersonalHeatmapParamEncoder : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        return "${entry.key}=${URLEncoder.encode(entry.value, "UTF-8")}"
    }
}
