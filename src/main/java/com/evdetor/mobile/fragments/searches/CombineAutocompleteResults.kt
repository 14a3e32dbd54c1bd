/*
 * Joins two keyword result lists, with the first list's items ahead of the second's and duplicates
 * kept.
 */
package com.evdetor.mobile.fragments.searches

import com.evdetor.mobile.lib.model.searches.KeywordSearchResult

class CombineAutocompleteResults {
    suspend fun combine(q: List<KeywordSearchResult>, r: List<KeywordSearchResult>): List<KeywordSearchResult> = q + r
}
