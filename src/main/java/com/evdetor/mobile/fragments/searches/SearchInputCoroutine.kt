/*
 * Sends a keyword search for the given bounds and text after a 300 ms pause. Because delay is
 * cancellable, a job cancelled during that pause sends no request.
 */
package com.evdetor.mobile.fragments.searches

import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.jobs.net.searches.KeywordSearchRequest
import kotlinx.coroutines.delay
import nav.cues.handleRequest

class SearchInputCoroutine(private val bounds: LatLngBounds, private val keyword: String, private val vm: SearchesViewModel) {
    suspend operator fun invoke() {
        // Debounce input before searching
        delay(300)
        KeywordSearchRequest(bounds, keyword).handleRequest(vm.keywordResponse) { KeywordResponseMapper(this) }
    }
}
