/*
 * Style-loaded callback that resumes a suspended coroutine with the loaded style, turning a
 * callback into a suspension point.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.Style
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class StyleLoadedResumer(private val continuation: Continuation<Style>) : (Style) -> Unit {
    override fun invoke(style: Style) { continuation.resume(style) }
}
