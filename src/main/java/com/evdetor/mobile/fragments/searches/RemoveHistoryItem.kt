/*
 * Removes one entry from the stored keyword history, saves the new list as JSON under the history
 * preference key, then increments the view model's history version.
 */
package com.evdetor.mobile.fragments.searches

import app.resources2.AppUtils
import app.storage.JsonHolder
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult

class RemoveHistoryItem(
    private val result: KeywordSearchResult,
    private val viewModel: SearchesViewModel
) {
    suspend operator fun invoke() {
        val newHistory = if (result.special == KeywordSearchResult.SpecialResult.SavedHeader) {
            // removing the header clears the whole history
            listOf()
        } else {
            // This drops every entry equal to the result, not only the first one.
            viewModel.historyResults.value.filterNot { it == result }
        }

        AppUtils.writeStringPrefApp(
            "searches_history",
            JsonHolder.json.encodeToString(viewModel.historySerializer, newHistory)
        )
        viewModel.historyVersion.value++
    }
}
