/*
 * Matches a weak reference whose referent equals the given listener; a cleared reference never
 * matches.
 */
package com.evdetor.mobile.fragments.maps

import java.lang.ref.WeakReference

private class WeakRefMatcher(private val listener: RWMap.MapFeatureListener) : (WeakReference<RWMap.MapFeatureListener>) -> Boolean {
    override fun invoke(reference: WeakReference<RWMap.MapFeatureListener>): Boolean { return reference.get() == listener }
}
