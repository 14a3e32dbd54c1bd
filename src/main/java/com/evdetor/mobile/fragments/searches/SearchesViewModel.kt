/*
 * Runs the explore screen's searches: map-area searches with cached pages, keyword autocomplete as
 * the user types, and a search history kept in app preferences. Public methods and channels take
 * input from the screen, start coroutines on viewModelScope, and write outcomes into a few mutable
 * state flows. Everything else is derived from those flows through combine, debounce, stateIn or
 * shareIn, and the UI observes the result. Area searches fill responsePages one page at a time,
 * pageIndex picks the page shown, and buildSearchPage turns that pair into SearchPage objects with
 * one-shot paging actions. History is a JSON list under the "searches_history" preference, and
 * bumping historyVersion makes every history flow re-read it.
 */
package com.evdetor.mobile.fragments.searches

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.jobs.net.searches.ExploreSearchRequest
import com.evdetor.mobile.lib.jobs.net.searches.ExploreSearchRequest.BoundsSearchResponse
import com.evdetor.mobile.lib.jobs.net.searches.KeywordSearchRequest
import com.evdetor.mobile.lib.jobs.net.searches.KeywordSearchRequest.KeywordSearchResponse
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.TrouteIdentifier
import com.evdetor.mobile.lib.model.searches.BoundsSearchResult
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult
import com.evdetor.mobile.lib.model.searches.KeywordSearchResultType
import com.evdetor.mobile.model.explore.ExploreError
import com.evdetor.mobile.model.explore.ExploreFailure
import com.evdetor.mobile.model.explore.ExploreFilter
import app.storage.JsonHolder
import logging.Logger2
import app.ui.Outcome
import nav.cues.handleRequest
import nav.cues.performRequest
import status.RequestStatus
import status.status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlin.math.abs
import com.google.firebase.crashlytics.FirebaseCrashlytics
import model.geo.GeoCircle
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.SerializationException
import nl.snp.mobile.R
import app.resources2.AppUtils
import kotlinx.coroutines.flow.filterNotNull

/**
 * All mutable state lives in flows and the three job handles, and coroutines are launched on
 * viewModelScope, so everything stops when the view model is cleared.
 */
class SearchesViewModel : ViewModel() {

    /**
     * Each new distinct query cancels this job before a new one may be started, so only the latest
     * query's response is written.
     */
    private var autocompleteJob: Job? = null
    /**
     * A new search cancels this job, and loadNextPage refuses to start while it is active.
     */
    private var searchJob: Job? = null
    private var loadNextPageJob: Job? = null

    /**
     * Visible map bounds, written by the screen. While it is null, refreshSearch,
     * updateSearchedBounds and autocomplete requests do nothing but log.
     */
    val currentBounds = MutableStateFlow<LatLngBounds?>(null)
    /**
     * Bounds of the last search, or of the viewport marked as searched. It starts as a zero-size
     * box at the origin until the first search.
     */
    private val searchBounds = MutableStateFlow(LatLngBounds(LatLng(0.0, 0.0), LatLng(0.0, 0.0)))

    private val boundsResult = MutableStateFlow<BoundsSearchResult?>(null)

    /**
     * A rendezvous channel, so trySend in handleSearchRequest delivers the box only if a receiver
     * is already waiting. Otherwise the box is dropped.
     */
    private val boundsEvents = Channel<LatLngBounds>(Channel.RENDEZVOUS)
    val boundsEventChannel: ReceiveChannel<LatLngBounds> = boundsEvents

    /**
     * Pages of the current search in load order. A new search clears this list, and each
     * successful page request appends to it.
     */
    private val responsePages = MutableStateFlow<List<BoundsSearchResponse>>(emptyList())
    /**
     * Index of the page shown, or -1 while nothing is shown. buildSearchPage turns -1 into null.
     */
    private val pageIndex = MutableStateFlow(-1)

    /**
     * The outcome of the page on screen. performRequest writes it, and selectPage replaces it with
     * a cached page.
     */
    private val currentResponse = MutableStateFlow<Outcome<BoundsSearchResponse>?>(null)
    val searchResponse: StateFlow<Outcome<BoundsSearchResponse>?> = currentResponse.asStateFlow()

    /**
     * The value is always boundsResult's. The response only triggers recomputation, and stateIn
     * passes on only changed values.
     */
    val boundsResultFlow: StateFlow<BoundsSearchResult?> =
        combine(boundsResult, searchResponse) { boundsResult, _ -> boundsResult }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * No replay: a collector only receives changes made after it subscribes.
     */
    val boundsResultEvents: SharedFlow<BoundsSearchResult?> =
        boundsResultFlow.shareIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * True when the visible area has moved or zoomed enough that the last search no longer covers
     * it (see isRefetchNeeded).
     */
    val isLoading: StateFlow<Boolean> =
        combine(currentBounds, searchBounds, boundsResultFlow) { visibleBounds, searchedBounds, result ->
            isRefetchNeeded(visibleBounds, searchedBounds, result)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val requestStatus: StateFlow<RequestStatus?> = currentResponse
        .map { it?.status }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Pages and index are written one after the other, so the 50 ms debounce lets a collector see
     * the pair once, not an intermediate state. The flow starts with its first collector.
     */
    val searchDisplayData: StateFlow<SearchPage?> =
        combine(responsePages, pageIndex) { responses, index -> buildSearchPage(responses, index) }
            .debounce(50)
            .stateIn(viewModelScope, SharingStarted.Lazily, null)

    val selectedTroutes = MutableStateFlow<Set<TrouteIdentifier>>(emptySet())

    val hasPendingResults = MutableStateFlow(false)

    val autocompleteResultsState = MutableStateFlow(false)

    /**
     * Null means no active query. An empty input string resets it, and handleRequest writes the
     * autocomplete outcome into it.
     */
    val keywordResponse = MutableStateFlow<Outcome<KeywordSearchResponse>?>(null)

    // Keeps the last successful keyword response while a new request is pending
    private val keywordResponseFlow: StateFlow<KeywordSearchResponse?> = keywordResponse
        .scan<Outcome<KeywordSearchResponse>?, KeywordSearchResponse?>(null) { previous, outcome ->
            when (outcome) {
                // A reset to null drops the held response, so searchResults falls back to the
                // recent results.
                null -> null
                is Outcome.Success -> outcome.value
                else -> previous
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Conflated, so sending never suspends and only the newest unprocessed query is kept.
     */
    private val _searchQueryInput = Channel<String>(Channel.CONFLATED)
    val searchQueryInput: SendChannel<String> = _searchQueryInput

    /**
     * Receives the identifiers chosen in resultSelected and by Route autocomplete items.
     * Conflated, so an unread selection is replaced by a newer one.
     */
    val trouteSelections = Channel<TrouteIdentifier>(Channel.CONFLATED)

    private val selectedKeywordResult = MutableStateFlow<KeywordSearchResult?>(null)
    val selectedKeywordResultFlow = selectedKeywordResult.asStateFlow()

    val currentSearchResultType = MutableStateFlow<KeywordSearchResultType?>(null)

    val keywordResultEvents: SharedFlow<KeywordSearchResult?> =
        selectedKeywordResultFlow.shareIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val _specialResultEvents = Channel<KeywordSearchResult.SpecialResult>(Channel.CONFLATED)
    val specialResultEvents: ReceiveChannel<KeywordSearchResult.SpecialResult>
        get() = _specialResultEvents

    /**
     * The debounces smooth out quick successive writes before the derived flags below are
     * computed.
     */
    private val debouncedResponse = searchResponse.debounce(50)

    private val debouncedSelectedTroutes = selectedTroutes.debounce(50)

    private val debouncedKeywordResponse = keywordResponse.debounce(10)

    /**
     * True for any outcome, not just a success, and false only after the response is cleared.
     */
    val keywordReady = debouncedKeywordResponse.map { it != null }

    /**
     * Results count as present either when the search succeeded or when something is selected.
     */
    val hasBoundsResults: StateFlow<Boolean> =
        combine(debouncedResponse, debouncedSelectedTroutes) { response, selected ->
            response is Outcome.Success || selected.isNotEmpty()
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * True only while there are results and nothing is selected.
     */
    val boundsResultsWithSelection: Flow<Boolean> =
        combine(hasBoundsResults, debouncedSelectedTroutes) { hasResults, selected ->
            hasResults && selected.isEmpty()
        }

    /**
     * The tray's drag handle is hidden, and the tray locked, while there are no bounds results to
     * expand.
     */
    val draggleHidden: Flow<Boolean> = hasBoundsResults.map { !it }

    val hasSearchResults: StateFlow<Boolean> =
        combine(keywordReady, hasBoundsResults) { keywordResults, boundsResults ->
            keywordResults || boundsResults
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val selectedFilterNames = MutableStateFlow<List<String>>(emptyList())
    val filterNames = selectedFilterNames.asStateFlow()

    /**
     * The failure reason, or null for every other outcome, including success.
     */
    private val exploreErrors: Flow<ExploreError?> =
        debouncedResponse.map { (it as? ExploreFailure)?.reason }
    val exploreErrorState = exploreErrors.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        null
    )
    /**
     * No replay, so an error reaches only collectors that are already subscribed.
     */
    val exploreErrorEvents = exploreErrors.shareIn(
        viewModelScope,
        SharingStarted.Eagerly,
        0
    )

    /**
     * Searching is offered once there are results or the last search failed.
     */
    val canSearch = combine(hasBoundsResults, exploreErrorState) { hasResults, error ->
        hasResults || error != null
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Kotlin runs this block in declaration order, so setupSearchInput may only use properties
     * declared above it. Those declared below are still uninitialized at this point.
     */
    init {
        setupSearchInput()
    }

    /**
     * Incremented after every history write, and each increment makes the history flows re-read
     * the preference.
     */
    val historyVersion = MutableStateFlow(0)

    val historySerializer: KSerializer<List<KeywordSearchResult>> =
        ListSerializer(KeywordSearchResult.serializer())

    // Reloaded from the stored history whenever the history version changes
    val historyResults: StateFlow<List<KeywordSearchResult>> =
        historyVersion.map {
            // Yields an empty list when the preference is missing or fails to decode. Unlike
            // HistoryFlow, it does not set fromHistory on the items.
            AppUtils.readStringPrefApp("searches_history", null)?.let { stored ->
                runCatching { JsonHolder.json.decodeFromString(historySerializer, stored) }.getOrNull()
            } ?: emptyList()
        }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            emptyList()
        )

    /**
     * The special Nearby entry, plus Home once the account has a location (see
     * SpecialResultsFlow).
     */
    private val accountResults: StateFlow<List<KeywordSearchResult>> =
        SpecialResultsFlow(Account.observable).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Special entries come first, then history.
     */
    private val recentResults: StateFlow<List<KeywordSearchResult>> =
        combine(accountResults, historyResults) { account, history ->
            account + history
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Shows the held keyword response's results. If there is no response, or its results are null,
     * it shows the recent results. The type flow only triggers recomputation.
     */
    val searchResults: StateFlow<List<KeywordSearchResult>> =
        combine(keywordResponseFlow, recentResults, currentSearchResultType) { keywordResponse, recentResults, _ ->
            keywordResponse?.results ?: recentResults
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * One state per filter key, all starting as null. If two filters share a key, associate keeps
     * the last one.
     */
    private val filterStates: Map<String, MutableStateFlow<String?>> =
        ExploreFilter.filters.associate { it.key to MutableStateFlow<String?>(null) }

    /**
     * With no replay and a buffer of one that drops the oldest value, tryEmit never fails, and a
     * slow collector sees at most one pending event.
     */
    val prevPageEvents = MutableSharedFlow<Unit>(0, 1, BufferOverflow.DROP_OLDEST)
    val nextPageEvents = MutableSharedFlow<Unit>(0, 1, BufferOverflow.DROP_OLDEST)

    /**
     * Emits the filter values whenever any of them changes (not the values a collector finds: that emission would cancel
     * the first search, which moves the map to the user); each emission asks for a new search.
     */
    val filtersUpdated: Flow<List<String?>> = combine(filterStates.values) { it.toList() }.drop(1)

    /**
     * Whether the results show as a full list instead of over the map.
     */
    val showTray = MutableStateFlow(false)

    val visibleFilterKeys = MutableStateFlow<List<String>>(emptyList())

    val pageSize = MutableStateFlow(4)

    /**
     * Returns the live map, so callers set the filter values directly through its flows.
     */
    fun getFilterStates() = filterStates

    fun setBoundsResult(result: BoundsSearchResult?) {
        boundsResult.value = result
    }

    /**
     * Only the keys are stored, in the given order.
     */
    fun setFilters(filters: List<ExploreFilter>) {
        selectedFilterNames.value = filters.map { it.key }
    }

    fun refreshSearch() {
        currentBounds.value?.let { searchInBounds(it) } ?: run {
            Logger2.i("No bounds set, unable to search")
        }
    }

    /**
     * Marks the visible area as searched without making a request, so isRefetchNeeded measures
     * later moves from here.
     */
    fun updateSearchedBounds() {
        currentBounds.value?.let { searchBounds.value = it } ?: run {
            Logger2.i("No bounds set, unable to update")
        }
    }

    /**
     * Example: page sizes [10, 10, 7] with index 1 give start 11 and end 20, a cachePrev action
     * and a cacheNext action. At index 2, the next action exists only if that response has a
     * nextPageUrl. A page with no results gives end = start - 1.
     */
    private fun buildSearchPage(
        responses: List<BoundsSearchResponse>,
        index: Int
    ): SearchPage? {
        // Index -1, or any index beyond the list, means nothing is shown.
        val response = responses.getOrNull(index) ?: return null
        val action: PageAction? = when {
            // A later page is already cached, so moving forward needs no network call.
            index < responses.size - 1 -> PageAction("cacheNext") {
                selectPage(index + 1)
            }
            else -> response.meta?.explore?.nextPageUrl?.let { urlStr ->
                Uri.parse(urlStr)?.let { uri ->
                    PageAction("loadNext") {
                        loadNextPage(uri)
                    }
                }
            }
        }
        val prevAction = when {
            index >= 1 -> PageAction("cachePrev") {
                selectPage(index - 1)
            }
            else -> null
        }
        val start = responses.subList(0, index).sumOf { it.results?.size ?: 0 } + 1
        val end = start + (response.results?.size ?: 0) - 1

        return SearchPage(prevAction, action, start, end, response)
    }

    /**
     * Bails while a search or another page load runs, so two pages can't be appended at once or
     * mixed into a new search.
     */
    private fun loadNextPage(uri: Uri) {
        if (searchJob?.isActive == true || loadNextPageJob?.isActive == true) {
            Logger2.d("loadNextResultsPage: Already loading search or next page, bailing")
            return
        }

        // handleSearchRequest appends the loaded page and makes it the page shown.
        loadNextPageJob = viewModelScope.launch(Dispatchers.IO) {
            handleSearchRequest(ExploreSearchRequest(uri))
        }
    }

    /**
     * Shows a cached page without a request. The response is set before the index, so the derived
     * flows see the new page as one change.
     */
    private fun selectPage(index: Int) {
        currentResponse.value = Outcome.Success(responsePages.value[index])
        pageIndex.value = index
    }

    /**
     * The box is recorded as searched before the request is made, so the refetch check compares
     * against it right away.
     */
    private fun searchInBounds(box: LatLngBounds) {
        searchBounds.value = box
        searchWith { params, query -> ExploreSearchRequest(box, params, query) }
    }

    /**
     * The searched bounds become the current viewport, not the finger box. If the viewport is
     * null, they stay as they were.
     */
    fun searchNearPoint(point: LatLng, finger: LatLngBounds) {
        currentBounds.value?.let { searchBounds.value = it }
        searchWith { params, query -> ExploreSearchRequest(point, finger, params, query) }
    }

    /**
     * Cancels any running search and page load, then starts a fresh search from page one.
     */
    private fun searchWith(request: (Map<String, String>, String?) -> ExploreSearchRequest) {
        if (searchJob?.isActive == true) {
            searchJob?.cancel("New job requested")
        }
        loadNextPageJob?.cancel()
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            // Cleared inside the coroutine, so a search cancelled before it starts leaves the old
            // pages in place.
            responsePages.value = emptyList()
            pageIndex.value = -1

            // The query parameters of every filter are merged into one map. If two filters produce
            // the same name, the later one wins.
            val params = buildMap {
                for (filter in ExploreFilter.filters) {
                    putAll(filter.toQueryParams(this@SearchesViewModel))
                }
            }

            // The keyword query is sent only when the selected autocomplete item is of type
            // Keyword.
            val keywordQuery = selectedKeywordResultFlow.value?.takeIf {
                it.type == KeywordSearchResultType.Keyword
            }?.query

            handleSearchRequest(request(params, keywordQuery))
        }
    }

    private suspend fun handleSearchRequest(request: ExploreSearchRequest) {
        pageIndex.value = -1
        // The outcome, including any interim value, goes into currentResponse, and
        // BoundsSearchMapper builds it from the request.
        request.performRequest(currentResponse) { BoundsSearchMapper(request) }
        // If this search was cancelled while the request ran, it stops here, so a stale page never
        // joins the pages of a newer search.
        currentCoroutineContext().ensureActive()

        // Only when the response says the box was extended is that box sent to the screen.
        request.response?.meta?.explore?.let { explore ->
            if (explore.extendedBoundingBox == true) {
                explore.boundingBox?.let { box ->
                    boundsEvents.trySend(box)
                }
            }
        }
        (currentResponse.value as? Outcome.Success<BoundsSearchResponse>)?.let { outcome ->
            responsePages.value = responsePages.value + outcome.value
            // The new page becomes the one shown. For example, with two pages cached, a third
            // success shows index 2.
            pageIndex.value = responsePages.value.size - 1
        }

        (currentResponse.value as? ExploreFailure)?.let { failure ->
            if (failure.reason == ExploreError.NoResults && responsePages.value.isNotEmpty()) {
                // Example: the pages are [p0, p1] and loading p1's next page returns NoResults.
                // Then p1 is shown again with no nextPageUrl, so buildSearchPage offers no
                // loadNext action.
                val lastIndex = responsePages.value.size - 1
                val response = responsePages.value[lastIndex]
                // If the last page exists but is blank and the error is a NoResults, then
                // ensure that any paging is indeed complete and display the last available page.
                response.meta?.explore?.nextPageUrl = null
                currentResponse.value = Outcome.Success(response)
                pageIndex.value = lastIndex
            }
        }
    }

    private fun setupSearchInput() {
        // Each new query cancels the pending autocomplete; an empty query clears the results
        val queries = _searchQueryInput.receiveAsFlow()
            .distinctUntilChanged()
            .onEach { query ->
                autocompleteJob?.cancel()
                // This runs after distinctUntilChanged, so a repeated query leaves the pending
                // autocomplete running.
                if (query.isEmpty()) {
                    // With the response cleared, keywordResponseFlow resets, and searchResults
                    // shows recent results again.
                    keywordResponse.value = null
                }
            }

        // Only non-empty queries reach the network stage.
        queries
            .filter { it.isNotEmpty() }
            .onEach { query ->
                val bounds = currentBounds.value
                // The previous autocomplete was already cancelled, so when there are no bounds, no
                // request runs for this query.
                if (bounds != null) {
                    autocompleteJob = viewModelScope.launch(Dispatchers.IO) {
                        // handleRequest writes the outcome into keywordResponse, which feeds
                        // keywordResponseFlow and the autocomplete lists.
                        KeywordSearchRequest(bounds, query).handleRequest(keywordResponse) { KeywordResponseMapper(this) }
                    }
                } else {
                    Logger2.i("no bounds set: cannot request autocomplete results")
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * Accepts only items in the page shown now, logs an analytics event, then sends the item's
     * identifier to trouteSelections.
     */
    fun resultSelected(item: BoundsSearchResult, from: String) {
        Logger2.d("resultSelected: ${item.name} (${item.id})")
        // The comparison with true turns a missing response or missing results into false.
        val inResults = (searchResponse.value as? Outcome.Success<BoundsSearchResponse>)
            ?.value?.results?.any { it.id == item.id } == true
        if (!inResults) {
            Logger2.i("resultSelected: item is not in current result set - ignoring")
            return
        }
        val id = item.id
        if (id != null) {
            // The 3 is only an initial capacity for the three keys put next.
            val bundle = Bundle(3)
            bundle.putString("item_list_id", from)
            bundle.putString("item_category", id.type.typeName)
            bundle.putString("item_id", id.id.value)
            RWApp.logEvent("mobex_open", bundle)
            trouteSelections.trySend(id)
        } else {
            Logger2.i("resultSelected: no id!")
        }
    }

    /**
     * Items without a special entry go to the front of the history first. Then the type decides
     * whether the item becomes the selected keyword result.
     */
    fun onAutocompleteSelected(item: KeywordSearchResult) {
        Logger2.d("onAutocompleteSelected: ${item.title}")
        if (item.special == null) {
            addHistoryItems(
                item,
                item.query.takeIf { !item.fromHistory && item.type != KeywordSearchResultType.Place }
            )
        }
        // Place, Keyword and Point items count as handled and become the selection, which closes
        // autocomplete. Route and unknown types do not.
        val handled = when (item.type) {
            KeywordSearchResultType.Place -> {
                // A place with bounds needs nothing more here. Without bounds, a special entry
                // such as Nearby or Home is sent to specialResultEvents.
                if (item.bounds == null) {
                    val special = item.special
                    if (special != null) {
                        Logger2.d("onAutocompleteSelected: special $special")
                        _specialResultEvents.trySend(special)
                    } else {
                        Logger2.i("autocompleteSelected: Location result has no bounds")
                    }
                }
                true
            }
            KeywordSearchResultType.Route -> {
                val bundle = Bundle(3)
                bundle.putString("item_list_id", "autocomplete")
                bundle.putString("item_category", item.id?.type?.typeName)
                bundle.putString("item_id", item.id?.id?.value)
                RWApp.logEvent("mobex_open", bundle)
                // An identifier is sent only when the item has one. The event is logged either
                // way, with null values if needed.
                item.id?.let { trouteSelections.trySend(it) }
                false
            }
            // Once selected, this item makes the next searchWith pass its query to the search.
            KeywordSearchResultType.Keyword -> {
                val bundle = Bundle()
                bundle.putString("search_term", item.title)
                RWApp.logEvent("mobex_filter_keyword", bundle)
                Logger2.d("onAutocompleteSelected: SavedQuery - running keyword search for '${item.title}'")
                true
            }
            KeywordSearchResultType.Point -> {
                RWApp.logEvent("mobex_kaboom", null)
                Logger2.d("onAutocompleteSelected: Kabooom")
                true
            }
            else -> {
                Logger2.d("onAutocompleteSelected: type ${item.type} TODO")
                false
            }
        }
        if (handled) {
            selectedKeywordResult.value = item
            autocompleteResultsState.value = false
        }
    }

    /**
     * Newest first, at most 8 entries, duplicates removed by equality, and at most one Point
     * entry. Example: [A, B, P1] plus P2 gives [P2, A, B], and [A, B, P1] plus A gives [A, B, P1].
     */
    private fun addHistoryItems(result: KeywordSearchResult?, query: String?) {
        viewModelScope.launch {
            // Only one dropped-point result is kept in the history
            val others = historyResults.value
                .filter { it != result }
                .filter {
                    !(result?.type == KeywordSearchResultType.Point && it.type == KeywordSearchResultType.Point)
                }
            // A null result only trims the list to 8.
            val history = (listOfNotNull(result) + others).take(8)
            AppUtils.writeStringPrefApp("searches_history", JsonHolder.json.encodeToString(historySerializer, history))
            // The write happens before the bump, so the re-read sees the new list.
            historyVersion.value = historyVersion.value + 1
        }
    }

    /**
     * Removes every entry equal to the item, then bumps the version so the history flows reload.
     */
    fun removeHistoryItem(item: KeywordSearchResult) {
        viewModelScope.launch {
            val history = historyResults.value.filter { it != item }
            AppUtils.writeStringPrefApp("searches_history", JsonHolder.json.encodeToString(historySerializer, history))
            historyVersion.value = historyVersion.value + 1
        }
    }

    fun clearSelectedKeywordResult() {
        selectedKeywordResult.value = null
    }

    /**
     * One page of area results, with its optional previous and next actions for paging.
     */
    class SearchPage(
        val previousAction: PageAction?,
        val nextAction: PageAction?,
        private val startIndex: Int,
        private val endIndex: Int,
        private val results: BoundsSearchResponse
    ) {
        fun getResults() = results
    }

    /**
     * Wraps a paging action that may run only once. This keeps a repeated tap from selecting or
     * loading a page twice.
     */
    class PageAction(
        private val debugDesc: String,
        action: () -> Unit,
    ) {
        private var action: (() -> Unit)? = action

        val isConsumed get() = action == null

        /**
         * The action is cleared after it runs, so later calls only log. If the action throws, it
         * stays set.
         */
        fun invokeOnce() {
            if (action != null) {
                action!!()
            } else {
                Logger2.i("attempted to invoke $debugDesc action more than once")
            }
            action = null
        }
    }

    // The sources of the derived flows below
    private val boundsSearchOutcome get() = currentResponse.filterNotNull()
    /**
     * Each access builds a new flow, so each collector of the flows below collects its sources
     * separately.
     */
    private val account get() = Account.observable
    private val keywordResponseSource get() = keywordResponseFlow
    private val typeFilter get() = currentSearchResultType
    /**
     * Null viewports are filtered out, so showSearchButton emits nothing until bounds are known.
     */
    private val viewportBounds get() = currentBounds.filterNotNull()
    private val boundsSearchResult get() = boundsResult.filterNotNull()


    /**
     * Takes the inspect circle from a successful response, or from the response attached to a
     * failure. Otherwise it is null.
     */
    val inspectBox: Flow<GeoCircle?> = InspectBoxFlow(boundsSearchOutcome)

    /**
     * True while the outcome is Empty, false for every other outcome.
     */
    val loading: Flow<Boolean> = LoadingStateFlow(boundsSearchOutcome)

    val error: Flow<ExploreError?> = ErrorFlow(boundsSearchOutcome)

    val history: Flow<List<KeywordSearchResult>> = HistoryFlow(historyVersion)

    /**
     * Builds the Nearby and Home entries again on each account emission.
     */
    val specialResults: Flow<List<KeywordSearchResult>> = SpecialResultsFlow(account)

    /**
     * Recomputed when the keyword response, the history or the type filter changes (see
     * combineAutocomplete).
     */
    val autocompleteResults: Flow<List<KeywordSearchResult>> =
        combine(keywordResponseSource, history, typeFilter) { response, historyResults, type ->
            combineAutocomplete(response, historyResults, type)
        }

    /**
     * Emits only after all three sources have a non-null value.
     */
    val showSearchButton: Flow<Boolean> =
        combine(viewportBounds, searchBounds, boundsSearchResult) { viewport, search, result ->
            isShowSearchButton(viewport, search, result)
        }

    /**
     * Example: results [Route R with query "x", Place P] and no type filter give [P, a keyword
     * entry "x", R]. With the filter set to Route, they give [keyword "x", R]. No response, or no
     * matching results, gives the history.
     */
    private suspend fun combineAutocomplete(
        keywordResponse: KeywordSearchRequest.KeywordSearchResponse?,
        historyResults: List<KeywordSearchResult>,
        typeFilter: KeywordSearchResultType?,
    ): List<KeywordSearchResult> {
        return if (keywordResponse != null) {
            val autoCompleteResults = keywordResponse.results?.filter {
                typeFilter == null || it.type == typeFilter
            } ?: listOf()
            // The keyword entry uses the query of the first result after filtering and before
            // reordering, and it is left out when that query is null.
            val autoCompleteWithKeywordResult = autoCompleteResults.firstOrNull()?.query?.let { keywordText ->
                KeywordSearchResult(
                    type = KeywordSearchResultType.Keyword,
                    title = keywordText,
                    subtitle = AppUtils.getString(R.string.keywordSubtitle),
                    query = keywordText,
                )
            }
            val orderedAutoCompleteResults =
                autoCompleteResults.partition { it.type == KeywordSearchResultType.Place }
                    .let { it.first + listOfNotNull(autoCompleteWithKeywordResult) + it.second }

            // Empty after filtering falls back to history, so the list is never blank while
            // history exists.
            orderedAutoCompleteResults.ifEmpty {
                historyResults
            }
        } else {
            historyResults
        }
    }

    // Re-reads the saved search history every time the source emits.
    private inner class HistoryFlow(private val source: Flow<Int>) : Flow<List<KeywordSearchResult>> {
        /**
         * A missing preference reads as "[]" and so gives an empty list. Every decoded item is
         * marked fromHistory, which makes onAutocompleteSelected skip storing its query again.
         */
        override suspend fun collect(collector: FlowCollector<List<KeywordSearchResult>>) {
            source.collect {
                val historyString = AppUtils.readStringPrefApp("searches_history", null) ?: "[]"
                val history = try {
                    JsonHolder.json.decodeFromString(historySerializer, historyString).onEach {
                        it.fromHistory = true
                    }
                }
                catch (ex: SerializationException) {
                    // A malformed history is reported and treated as empty, so the search screen
                    // still opens.
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    Logger2.i("Failed to load saved searches: ${ex.message}")
                    listOf()
                }
                collector.emit(history)
            }
        }
    }
    /**
     * Nearby is always present. Home is added only when the account has a raw location.
     */
    private class SpecialResultsFlow(private val source: Flow<Account>) : Flow<List<KeywordSearchResult>> {
        override suspend fun collect(
            collector: FlowCollector<List<KeywordSearchResult>>
        ) {
            source.collect {
                val specialResults = listOfNotNull(
                    KeywordSearchResult(
                        type = KeywordSearchResultType.Place,
                        title = AppUtils.getString(R.string.nearby),
                        subtitle = AppUtils.getString(R.string.explore_nearby_subtitle),
                        special = KeywordSearchResult.SpecialResult.Nearby,
                    ),
                    if (it.latLngRaw != null) KeywordSearchResult(
                        type = KeywordSearchResultType.Place,
                        title = AppUtils.getString(R.string.home),
                        subtitle = AppUtils.getString(R.string.explore_home_subtitle),
                        special = KeywordSearchResult.SpecialResult.Home,
                    ) else null,
                )
                collector.emit(specialResults)
            }
        }
    }

    private class LoadingStateFlow(private val source: Flow<Outcome<*>>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect {
                // Every outcome other than Empty maps to false.
                collector.emit(it is Outcome.Empty)
            }
        }
    }

    private class ErrorFlow(private val source: Flow<Outcome<*>>) : Flow<ExploreError?> {
        override suspend fun collect(collector: FlowCollector<ExploreError?>) {
            source.collect {
                // Only failures carry a reason, and every other outcome maps to null.
                collector.emit((it as? ExploreFailure)?.reason)
            }
        }
    }

    private class InspectBoxFlow(private val source: Flow<Outcome<ExploreSearchRequest.BoundsSearchResponse>>) : Flow<GeoCircle?> {
        override suspend fun collect(collector: FlowCollector<GeoCircle?>) {
            source.collect {
                val inspectBox = (it as? Outcome.Success<ExploreSearchRequest.BoundsSearchResponse>)?.value?.meta?.explore?.inspectBox
                    ?: (it as? ExploreFailure)?.boundsResponse?.meta?.explore?.inspectBox
                collector.emit(inspectBox)
            }
        }
    }

    companion object {
        /**
         * Same rule as isRefetchNeeded, for callers whose arguments are never null.
         */
        private fun isShowSearchButton(viewportBounds: LatLngBounds, searchBounds: LatLngBounds, searchResult: BoundsSearchResult): Boolean = isRefetchNeeded(viewportBounds, searchBounds, searchResult)
        /**
         * Example with no result bounds: searched diagonal 1000, visible diagonal 1120, centre
         * inside the searched box gives |1 - 1.12| = 0.12 > 0.10, so true. A visible diagonal of
         * 1050 gives 0.05, so false.
         */
        private fun isRefetchNeeded(
            newVisibleBounds: LatLngBounds?,
            searchedBounds: LatLngBounds,
            currentBoundsSearchResult: BoundsSearchResult?
        ): Boolean {
            // No visible bounds means nothing to compare, so no refetch.
            val bounds = newVisibleBounds ?: return false
            // too far zoomed out: don't bother grabbing location and search
            // the entire world. User will need to zoom in to search.
            if (bounds.diagonalDistance > 500000.0) return false

            val resultBounds = currentBoundsSearchResult?.bounds
            // Result bounds take priority. Once they exist, only moving fully away from them calls
            // for a refetch.
            return if (currentBoundsSearchResult != null && resultBounds != null) {
                !resultBounds.overlaps(bounds)
            } else {
                // no bounds search results to check against: fall back to searchedBounds
                !searchedBounds.contains(bounds.center)
                        || abs(1 - (bounds.diagonalDistance / searchedBounds.diagonalDistance)) > 0.10
            }
        }
    }
}
