package com.evdetor.mobile.fragments.searches

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.jobs.net.searches.ExploreSearchRequest
import com.evdetor.mobile.lib.jobs.net.searches.KeywordSearchRequest
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.searches.BoundsSearchResult
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult
import com.evdetor.mobile.lib.model.searches.KeywordSearchResultType
import com.evdetor.mobile.model.explore.ExploreError
import com.evdetor.mobile.model.explore.ExploreFailure
import model.geo.GeoCircle
import app.storage.JsonHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import logging.Logger2
import nl.snp.mobile.R
import app.ui.Outcome
import app.resources2.AppUtils

class SearchesViewModel(
    boundsSearchOutcome: Flow<Outcome<ExploreSearchRequest.BoundsSearchResponse>>,
    historyVersion: Flow<Int>,
    account: Flow<Account>,
    keywordResponse: Flow<KeywordSearchRequest.KeywordSearchResponse?>,
    typeFilter: Flow<KeywordSearchResultType?>,
    viewportBounds: Flow<LatLngBounds>,
    searchBounds: Flow<LatLngBounds>,
    boundsSearchResult: Flow<BoundsSearchResult>,
) : AppViewModel() {

    private val historySerializer = ListSerializer(KeywordSearchResult.serializer())

    val inspectBox: Flow<GeoCircle?> = InspectBoxFlow(boundsSearchOutcome)

    val loading: Flow<Boolean> = LoadingStateFlow(boundsSearchOutcome)

    val error: Flow<ExploreError?> = ErrorFlow(boundsSearchOutcome)

    val history: Flow<List<KeywordSearchResult>> = HistoryFlow(historyVersion)

    val specialResults: Flow<List<KeywordSearchResult>> = SpecialResultsFlow(account)

    val autocompleteResults: Flow<List<KeywordSearchResult>> =
        combine(keywordResponse, history, typeFilter) { response, historyResults, type ->
            combineAutocomplete(response, historyResults, type)
        }

    val showSearchButton: Flow<Boolean> =
        combine(viewportBounds, searchBounds, boundsSearchResult) { viewport, search, result ->
            isShowSearchButton(viewport, search, result)
        }

    private suspend fun combineAutocomplete(
        keywordResponse: KeywordSearchRequest.KeywordSearchResponse?,
        historyResults: List<KeywordSearchResult>,
        typeFilter: KeywordSearchResultType?,
    ): List<KeywordSearchResult> {
        // A null response means there is no keyword response to show, so only history is returned.
        return if (keywordResponse != null) {
            val autoCompleteResults = keywordResponse.results?.filter {
                typeFilter == null || it.type == typeFilter
            } ?: listOf()
            // The keyword entry reuses the query of the first filtered result. If the type filter
            // removes every result, no keyword entry is added, so the list stays empty and history
            // is shown instead.
            val autoCompleteWithKeywordResult = autoCompleteResults.firstOrNull()?.query?.let { keywordText ->
                KeywordSearchResult(
                    type = KeywordSearchResultType.Keyword,
                    textPrimary = keywordText,
                    textSecondary = AppUtils.getString(R.string.keywordSubtitle),
                    query = keywordText,
                )
            }
            // Places come first, then the synthetic keyword entry, then every other type. For
            // example, [Route A, Place B, Place C] becomes [Place B, Place C, Keyword, Route A].
            val orderedAutoCompleteResults =
                autoCompleteResults.partition { it.type == KeywordSearchResultType.Place }
                    .let { it.first + listOfNotNull(autoCompleteWithKeywordResult) + it.second }

            // A response with no results, or none of the filtered type, falls back to history
            // rather than showing an empty list.
            orderedAutoCompleteResults.ifEmpty {
                historyResults
            }
        } else {
            historyResults
        }
    }

    // Re-reads the saved search history every time the source emits.
    private inner class HistoryFlow(private val source: Flow<Int>) : Flow<List<KeywordSearchResult>> {
        override suspend fun collect(collector: FlowCollector<List<KeywordSearchResult>>) {
            // The emitted version number is ignored. Each emission only triggers a fresh read of
            // the preference.
            source.collect {
                // A missing preference is treated as "[]", which decodes to an empty history.
                val historyString = AppUtils.readStringPrefApp("searches_history", null) ?: "[]"
                val history = try {
                    JsonHolder.getJson().decodeFromString(historySerializer, historyString).onEach {
                        // The items are marked so downstream code can tell saved searches from
                        // live results.
                        it.fromHistory = true
                    }
                }
                catch (ex: SerializationException) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    Logger2.i("Failed to load saved searches: ${ex.message}")
                    // On a decode failure the error is recorded and an empty list is emitted, so
                    // history collectors keep running instead of failing.
                    listOf()
                }
                collector.emit(history)
            }
        }
    }
    private class SpecialResultsFlow(private val source: Flow<Account>) : Flow<List<KeywordSearchResult>> {
        override suspend fun collect(
            collector: FlowCollector<List<KeywordSearchResult>>
        ) {
            source.collect {
                val specialResults = listOfNotNull(
                    KeywordSearchResult(
                        type = KeywordSearchResultType.Place,
                        textPrimary = AppUtils.getString(R.string.nearby),
                        textSecondary = AppUtils.getString(R.string.explore_nearby_subtitle),
                        specialResult = KeywordSearchResult.SpecialResult.Nearby,
                    ),
                    if (it.latLngRaw != null) KeywordSearchResult(
                        type = KeywordSearchResultType.Place,
                        textPrimary = AppUtils.getString(R.string.home),
                        textSecondary = AppUtils.getString(R.string.explore_home_subtitle),
                        specialResult = KeywordSearchResult.SpecialResult.Home,
                    ) else null,
                )
                collector.emit(specialResults)
            }
        }
    }

    private class LoadingStateFlow(private val source: Flow<Outcome<*>>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect {
                // This emits true exactly when the outcome is Empty. Any other outcome emits
                // false.
                collector.emit(it is Outcome.Empty)
            }
        }
    }

    private class ErrorFlow(private val source: Flow<Outcome<*>>) : Flow<ExploreError?> {
        override suspend fun collect(collector: FlowCollector<ExploreError?>) {
            source.collect {
                // Outcomes that are not ExploreFailure emit null, which clears any earlier error.
                collector.emit((it as? ExploreFailure)?.reason)
            }
        }
    }

    private class InspectBoxFlow(private val source: Flow<Outcome<ExploreSearchRequest.BoundsSearchResponse>>) : Flow<GeoCircle?> {
        override suspend fun collect(collector: FlowCollector<GeoCircle?>) {
            source.collect {
                // The success response is tried first, then the bounds response carried by a
                // failure. Any other outcome emits null.
                val inspectBox = (it as? Outcome.Success<ExploreSearchRequest.BoundsSearchResponse>)?.getOrNull()?.meta?.explore?.inspectBox
                    ?: (it as? ExploreFailure)?.boundsResponse?.meta?.explore?.inspectBox
                collector.emit(inspectBox)
            }
        }
    }

    companion object {
        private fun isShowSearchButton(viewportBounds: LatLngBounds, searchBounds: LatLngBounds, searchResult: BoundsSearchResult): Boolean = BoundsChecker.isRefetchNeeded(viewportBounds, searchBounds, searchResult)
    }
}
