/*
 * Reports loading only when the flag is true and the identifier set is empty.
 */
package com.evdetor.mobile.fragments.searches

import com.evdetor.mobile.lib.model.TrouteIdentifier

class LoadingFreshCombiner {
    suspend fun combine(q: Boolean, r: Set<TrouteIdentifier>): Boolean = q && r.isEmpty()
}
