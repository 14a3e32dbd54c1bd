/*
 * Reports loading while either of the two input flags is true.
 */
package com.evdetor.mobile.fragments.searches

class LoadingCombiner {
    suspend fun combine(q: Boolean, r: Boolean): Boolean = q || r
}
