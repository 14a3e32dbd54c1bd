/*
 * Formats one map entry as key=value query text, URL-encoding only the value as UTF-8.
 */
package com.evdetor.mobile.fragments.maps

import java.net.URLEncoder

internal object DefaultHeatmapParamEncoder : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        return "${entry.key}=${URLEncoder.encode(entry.value, "UTF-8")}"
    }
}
