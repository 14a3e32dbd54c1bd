/*
 * Suspending callback that hands the map padding and the controls padding to the wrapped map's
 * onPaddingChanged.
 */
package com.evdetor.mobile.fragments.maps

import app.ui.Padding

private class PaddingChangedRef(private val receiver: RWMap) : suspend (Padding, Padding) -> Unit {
    override suspend fun invoke(mapPadding: Padding, controls: Padding) { receiver.onPaddingChanged(mapPadding, controls) }
}
