/*
 * Bridges the RWMap ready callback to a coroutine by resuming it with the map; it must be called
 * only once.
 */
package com.evdetor.mobile.activity

import com.evdetor.mobile.fragments.maps.RWMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class RWMapReadyCallback(private val continuation: CancellableContinuation<RWMap>) : (RWMap) -> Unit {
    override fun invoke(map: RWMap) {
        continuation.resume(map)
    }
}
