/*
 * Holds a segment and its matches for a detail screen and exposes each as a ViewState LiveData
 * that moves from null to Loading, then to a Ready subtype or Failure. Matches are requested by
 * the id of the segment in segmentState, so fetchMatches does nothing until fetchSegment has
 * succeeded. Both fetches pass a request to OfflineRetryableJobAction on the main dispatcher, then
 * read its result and error. Successful matches are cached per MatchType, so choosing a type again
 * republishes the list without a request.
 */
package com.evdetor.mobile.fragments

import actionhost.ActionHost
import androidx.annotation.IdRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.segments.SegmentMatchesRequest
import com.evdetor.mobile.lib.jobs.net.segments.SegmentMatchesRequest.MatchCriteria
import com.evdetor.mobile.lib.model.Segment
import com.evdetor.mobile.lib.model.SegmentMatch
import com.evdetor.mobile.lib.util.MutableValueLiveData
import com.evdetor.mobile.lib.util.ValueLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger2
import nl.snp.mobile.R
import segments.SegmentRequest

class SegmentDetailViewModel : ViewModel() {
	/**
	 * Filled only on success. A type whose request failed stays absent and is requested again on
	 * the next fetchMatches.
	 */
	val matchesByType = mutableMapOf<MatchType, List<SegmentMatch>>()

	private val _segmentState = MutableValueLiveData<ViewState?>(null)
	val segmentState: ValueLiveData<ViewState?>
		get() = _segmentState

	private val _matchesState = MutableValueLiveData<ViewState?>(null)
	val matchesState: ValueLiveData<ViewState?>
		get() = _matchesState

	sealed class ViewState {
		abstract class Ready : ViewState()
		object Loading : ViewState()
		class Failure(private val message: String) : ViewState()
	}

	class SegmentReady(val segment: Segment) : ViewState.Ready()
	class MatchesReady(val matchType: MatchType, val matches: List<SegmentMatch>) : ViewState.Ready()

	fun fetchSegment(id: String, host: ActionHost) {
		/**
		 * Any non-null state blocks another fetch, including Loading and Failure. A failed segment
		 * load is therefore not retried by this instance.
		 */
		if (segmentState.value != null) {
			Logger2.log("fetchSegment: Already attempted segment fetch")
			return
		}

		_segmentState.postValue(ViewState.Loading)
		viewModelScope.launch(Dispatchers.Main) {
			val request = SegmentRequest(id)
			// Result and error are read as soon as create returns.
			OfflineRetryableJobAction.create(request, host)
			val stateHolder = _segmentState
			val segment = request.result?.segment
			// Counts as loaded only when a segment is present and hasNoError holds. Otherwise
			// Failure carries request.error, or an empty message when error is null.
			if (segment != null && request.hasNoError()) {
				stateHolder.value = SegmentReady(segment)
				return@launch
			}

			stateHolder.value = ViewState.Failure(request.error ?: "")
		}
	}

	fun fetchMatches(type: MatchType, host: ActionHost) {
		// Without a SegmentReady state, for example before fetchSegment succeeds, this returns
		// without changing any state.
		val segmentId = segment?.id ?: return
		if (matchesByType[type] != null) {
			// A cache hit publishes MatchesReady for that type directly, with no Loading step.
			_matchesState.postValue(MatchesReady(type, matchesByType[type]!!))
			return
		}

		_matchesState.postValue(ViewState.Loading)
		viewModelScope.launch(Dispatchers.Main) {
			val request = SegmentMatchesRequest(segmentId, type.criteria)
			OfflineRetryableJobAction.create(request, host)
			val stateHolder = _matchesState
			val matches = request.result?.segment_matches
			if (matches != null && request.hasNoError()) {
				// Cached before publishing, so a later call for the same type is served from
				// matchesByType.
				matchesByType[type] = matches
				stateHolder.value = MatchesReady(type, matches)
				return@launch
			}

			stateHolder.value = ViewState.Failure(request.error ?: "")
		}
	}

	/**
	 * These getters return null whenever the state is null, Loading or Failure.
	 */
	val segment: Segment?
		get() = (segmentState.value as? SegmentReady)?.segment

	val currentMatches: List<SegmentMatch>?
		get() = (matchesState.value as? MatchesReady)?.matches

	val currentMatchType: MatchType?
		get() = (matchesState.value as? MatchesReady)?.matchType

	/**
	 * Each type ties a menu item id to the criteria sent in its request.
	 */
	enum class MatchType(@IdRes val menuRes: Int, val criteria: MatchCriteria) {
		Best(R.id.show_best, MatchCriteria.Best),
		Friends(R.id.show_friends, MatchCriteria.Friends),
		All(R.id.show_all, MatchCriteria.All),
	}
}
