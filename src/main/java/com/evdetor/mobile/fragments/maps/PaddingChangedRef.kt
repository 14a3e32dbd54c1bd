package com.evdetor.mobile.fragments.maps

import app.ui.Padding

/**
 * Suspending forwarder; the previous padding may be null, the new one never is.
 */
private class PaddingChangedRef(private val receiver: RWMap) : suspend (Padding, Padding) -> Unit {
    override suspend fun invoke(p1: Padding, p2: Padding) { receiver.onPaddingChanged(p1, p2) }
}
