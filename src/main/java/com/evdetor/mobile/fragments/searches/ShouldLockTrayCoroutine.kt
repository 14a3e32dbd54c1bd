/*
 * Reports the tray as locked while loading or whenever an error is present.
 */
package com.evdetor.mobile.fragments.searches

import com.evdetor.mobile.model.explore.ExploreError

class ShouldLockTrayCoroutine {
    suspend fun combine(loading: Boolean, error: ExploreError?): Boolean = loading || error != null
}
