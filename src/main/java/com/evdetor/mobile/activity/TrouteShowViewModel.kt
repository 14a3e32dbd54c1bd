/*
 * Holds the state for a screen that shows one troute. It loads the troute, its recommendations and
 * its comments in parallel into three StateFlows, and combinedState merges them into one
 * TrouteData once the troute load succeeds. Hosts registered through observeHost send their action
 * results to onActionResult, which can finish the screen, re-emit the troute or reload it.
 * Database changes and photo-delete events also re-emit or reload the troute, and onCleared
 * unregisters both listeners. One-off UI events go out through conflated channels and live data.
 */
package com.evdetor.mobile.activity

import app.main.RWAppHelper
import actionhost.ActionHost
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.fragments.troutes.trsp.TrouteShowDetailsFragment
import com.evdetor.mobile.lib.jobs.net.troutes.RecommendationsRequest
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.Comment
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteSegmentMatch
import com.evdetor.mobile.lib.util.DistinctLiveData
import com.evdetor.mobile.lib.util.MutableValueLiveData
import com.evdetor.mobile.lib.util.ValueLiveData
import com.evdetor.mobile.lib.util.isEditableBy
import com.evdetor.mobile.view_models.SingleEvent
import app.jobs.net.CommentsRequest
import app.ui.Outcome
import app.ui.UriChangeObserver
import providers.Authorities
import app.track.ExtraKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger2
import nl.snp.mobile.R
import app.jobs2.PhotoDeleteJob
import nav.cues.handleRequest
import app.database.TrouteDao
import app.troute.actions.DeleteTrouteAction
import app.troute.actions.EditDetailsTrouteAction
import app.troute.actions.HelpTrouteAction
import app.troute.actions.MenuActionFactory
import app.troute.actions.MetaLikeTrouteAction
import app.troute.actions.NavigateToStartTrouteAction
import app.troute.actions.NavigateTrouteAction
import app.troute.actions.PlanTrouteAction
import app.troute.actions.PlaybackTrouteAction
import app.troute.actions.SaveTrouteAction
import app.troute.actions.ShareCardTrouteAction
import app.troute.actions.ShareQRTrouteAction
import app.troute.actions.ShowTrouteCommentsAction
import app.troute.actions.TrouteAction
import app.storage.TrouteData

class TrouteShowViewModel : ViewModel() {
    /**
     * Checked in loadTroute so that only one load runs at a time; it stays active until all three
     * child requests finish.
     */
    private var loadJob: Job? = null
    /**
     * Set by dbObserver; while it is active, further change notifications are ignored.
     */
    var dbReloadJob: Job? = null

    private val trouteState = MutableStateFlow<Outcome<TrouteData>?>(null)
    val trouteFlow: StateFlow<Outcome<TrouteData>?> = trouteState.asStateFlow()

    private val recommendationsState = MutableStateFlow<Outcome<List<Troute>>?>(null)
    private val commentsState = MutableStateFlow<Outcome<List<Comment>>?>(null)

    /**
     * Only a Success troute gets recommendations and comments attached, and any of those two that
     * is not Success becomes null. For example, a loaded troute with recommendations still Empty
     * emits a copy with recommendations = null. Any other troute outcome (null, Empty or a
     * failure) passes through unchanged. Eager sharing starts collecting when the view model is
     * created.
     */
    val combinedState: StateFlow<Outcome<TrouteData>?> = combine(trouteFlow, recommendationsState, commentsState) { data, recommendations, comments ->
        (data as? Outcome.Success)?.value?.let { tData ->
            Outcome.Success(
                tData.copy(
                    recommendations = (recommendations as? Outcome.Success)?.value,
                    comments = (comments as? Outcome.Success)?.value,
                )
            )
        } ?: data
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Yields null, not false, while no troute has loaded.
     */
    fun isTrouteEditable() = currentTroute?.let { it.isEditableBy() }

    val tabs = MutableValueLiveData<TrouteShowDetailsFragment.Tab?>(null)

    val segmentMatchIdState = MutableStateFlow<String?>(null)
    /**
     * Recomputed when either the troute or the selected id changes; it stays null until a Success
     * troute contains a segment match with that id.
     */
    val currentSegmentMatch = combine(trouteFlow, segmentMatchIdState) { data, id ->
        (data as? Outcome.Success)?.value?.let { tData ->
            tData.segmentMatches?.firstOrNull { it.id == id }?.let { match ->
                CurrentSegmentMatch(match, tData)
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Lets observeHost subscribe to each host's action events only once.
     */
    private val observedHosts = mutableSetOf<ActionHost>()

    fun showTroute(troute: Troute, host: ActionHost) = loadTroute(troute, host)

    val selectedPhotoIndex = DistinctLiveData(0)

    /**
     * A call made while a load is still active is dropped, not queued, so a reload requested
     * during a load does not happen. The troute state is reset to Empty before the three requests
     * start.
     */
    private fun loadTroute(troute: Troute, host: ActionHost?) {
        if (loadJob?.isActive == true) {
            Logger2.debug("loadTroute: Already awaiting a troute load, bailing")
            return
        }

        trouteState.value = Outcome.Empty
        loadJob = viewModelScope.launch(Dispatchers.Main) {
            launch {
                // The offline flag is read once, when the request starts, and a null response maps
                // to a null value.
                TrouteLoad(troute).apply { setOffline(RWAppHelper.isOffline) }.handleRequest(trouteState, host) {
                    response?.let { response -> TrouteData.fromResponse(response) }
                }
            }

            launch {
                // Local troutes and an active Experience skip recommendations, which leaves
                // recommendationsState at its previous value.
                if (!troute.isLocal && !Experience.active()) {
                    RecommendationsRequest(troute).handleRequest(recommendationsState) {
                        response?.getTroutes()
                    }
                } else {
                    Logger2.debug("requestRecommendations: skipping $troute")
                }
            }

            launch {
                val id = troute.id
                // Comments need a server id, so local troutes or troutes without an id skip them.
                if (id == null || troute.isLocal) {
                    Logger2.debug("requestComments: skipping $troute")
                    return@launch
                }

                CommentsRequest(troute.type.typeName, id.value).handleRequest(commentsState) {
                    result as List<Comment>
                }
            }
        }
    }

    val menuProvider: MenuActionFactory<TrouteData> = object : MenuActionFactory<TrouteData>() {
        // listOfNotNull drops the help action when the is_wl resource flag is true.
        override fun createMenuActions(host: ActionHost, menuData: TrouteData): List<TrouteAction> = listOfNotNull(
            HelpTrouteAction(host, menuData.troute).takeUnless { RWApp.getApp().resources.getBoolean(R.bool.is_wl) },
            ShareQRTrouteAction(host, menuData.troute),
            NavigateToStartTrouteAction(host, menuData.troute, menuData.full),
            DeleteTrouteAction(host, menuData.troute),
            EditDetailsTrouteAction(host, menuData.troute),
            PlaybackTrouteAction(host, menuData.troute),
        )

        // Trips get no navigate action and put the share card first; other troutes lead with
        // navigate.
        override fun createPrimaryActions(host: ActionHost, menuData: TrouteData): List<TrouteAction> = if (menuData.troute.isTrip)
            listOf(
                ShareCardTrouteAction(host, menuData.troute),
                SaveTrouteAction(host, menuData.troute),
                PlanTrouteAction(host, menuData.troute)
            )
        else
            listOf(
                NavigateTrouteAction(host, menuData.troute),
                SaveTrouteAction(host, menuData.troute),
                ShareCardTrouteAction(host, menuData.troute),
                PlanTrouteAction(host, menuData.troute)
            )
    }

    /**
     * Returns null until the troute has loaded successfully, so hosts cannot build actions early.
     */
    fun actionsFor(host: ActionHost): MenuActionFactory.ActionSet<TrouteData>? = (trouteFlow.value as? Outcome.Success)?.value?.let {
        menuProvider.buildActions(it, host)
    }

    private val messageState = MutableValueLiveData<SingleEvent<String>?>(null)
    val messages: ValueLiveData<SingleEvent<String>?> = messageState

    fun showMessage(reason: String) {
        messageState.value = SingleEvent(reason)
    }

    /**
     * A conflated channel keeps only the latest unread value, so events sent before a collector
     * reads them overwrite one another.
     */
    val intEvents = Channel<Int>(Channel.CONFLATED)
    val navEvents = Channel<Unit>(Channel.CONFLATED)

    enum class DescriptionMode {
        None, Description, Ambassador
    }

    val descriptionMode = MutableStateFlow(DescriptionMode.None)
    val intentEvents = Channel<Intent>(Channel.CONFLATED)

    private val finishEvents = Channel<Unit>(Channel.CONFLATED)
    val events: ReceiveChannel<Unit> = finishEvents
    
    /**
     * Only ActiveJobs results are handled. Delete finishes the screen through events, a like
     * re-emits the current troute, and comments trigger a reload, which is dropped if a load is
     * already running.
     */
    private fun onActionResult(result: Action.HandleResult) {
        if (result is Action.HandleResult.ActiveJobs) {
            when (result.action) {
                is DeleteTrouteAction -> finishEvents.trySend(Unit)
                is MetaLikeTrouteAction -> onTrouteMutated()
                is ShowTrouteCommentsAction -> currentTroute?.let { loadTroute(it, null) }
            }
        }
    }

    private fun onTrouteMutated() {
        Logger2.debug("trouteMutated")

        (trouteFlow.value as? Outcome.Success<TrouteData>)?.value?.let {
            // StateFlow drops values equal to its current one, so it is cleared first to make
            // collectors receive the same data again.
            trouteState.value = null
            trouteState.value = Outcome.Success(it)
        }
    }

    fun observeHost(host: ActionHost) {
        // add returns false for a host that is already known, so no second subscription is
        // launched.
        if (observedHosts.add(host)) {
            host.getActionEvents().onEach(::onActionResult).launchIn(viewModelScope)
        }
    }

    val stringEvents = Channel<String>(Channel.CONFLATED)
    val secondaryStringEvents = Channel<String>(Channel.CONFLATED)

    /**
     * The host set is cleared, but subscriptions launched in viewModelScope end when that scope is
     * cancelled.
     */
    override fun onCleared() {
        super.onCleared()

        dbObserver.unregister()
        deletePhotoObserver.unRegister()

        observedHosts.clear()
    }

    class CurrentSegmentMatch(val match: TrouteSegmentMatch, val data: TrouteData)

    /**
     * Change notifications are batched: the first one starts a 125 ms wait, and later ones are
     * ignored until that job finishes. After the wait, the troute is reloaded only if TrouteDao
     * reports it as stale, and nothing happens if no troute is loaded.
     */
    private val dbObserver: UriChangeObserver = UriChangeObserver(Authorities.TROUTE_CONTENT_URI) { _, _ ->
        if (dbReloadJob?.isActive == true) {
            return@UriChangeObserver
        }
        dbReloadJob = viewModelScope.launch(Dispatchers.Main) {
            // Sleep so that flurries of db changes have time to propogate / coalesce
            delay(125)

            currentTroute?.let { troute ->
                if (TrouteDao.isStale(troute)) {
                    Logger2.debug("dbObserver: current troute updated, reloading")
                    loadTroute(troute, null)
                }
            }
        }
    }

    /**
     * On a photo-delete event, removes that photo id from the loaded troute's photo list, which
     * changes the existing object, then publishes the data again in a new Success wrapper. It does
     * nothing unless a Success troute is present.
     */
    private val deletePhotoObserver = object : AsyncRequestHandler() {
        fun onPhotoDeleteEvent(e: PhotoDeleteJob) {
            (trouteFlow.value as? Outcome.Success<TrouteData>)?.let { success ->
                // FIXME odd to mutate an existing troute object...whatever
                success.value.troute.photos = success.value.troute.photos?.filter { it.id != e.photoId }
                trouteState.value = Outcome.Success(success.value)
            }
        }
    }.apply {
        // Registered when the view model is built and unregistered in onCleared.
        register(ExtraKeys.PHOTO_DELETE_EVENT)
    }

    /**
     * Null unless the latest troute outcome is Success; dbObserver, action results and
     * isTrouteEditable all rely on it.
     */
    val currentTroute get() = (trouteFlow.value as? Outcome.Success<TrouteData>)?.value?.troute
}
