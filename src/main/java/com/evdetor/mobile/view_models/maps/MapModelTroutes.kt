/*
 * Holds the map's troute state as flows: the selected troute, its loaded full data, a loading flag
 * and one displayed track per TrackType. Callers set a troute with loadTroute, which stores it
 * and, on a non-refresh load, turns autoRefresh on if the setting allows. The init block combines
 * autoRefresh with the troute to run a job that checks the troute's live log every 30 seconds and
 * calls refreshHost when its updates count grows. refreshHost reloads the troute on the IO
 * dispatcher and passes the result to onTrouteLoaded, which ignores results for a troute that is
 * no longer current.
 */
package com.evdetor.mobile.view_models.maps

import app.main.RWAppHelper
import actionhost.ActionHost
import app.maps.prefs.MapModelPrefs
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.troutes.LiveLogRequest
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.nav.NavigationManager
import com.evdetor.mobile.maps.layers.TrouteLayer
import com.evdetor.mobile.maps.layers.TrouteLayer.Appearance
import logging.Logger2
import app.resources2.AppUtils
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MapModelTroutes(
    private val prefs: MapModelPrefs,
    private val viewModelScope: CoroutineScope
) {
    /**
     * Slots for displayed tracks; each type has its own flow holding at most one TrackState.
     */
    enum class TrackType {
        Base,
        Nav,
        Live,
        Segment,
        OrigNav
    }

    /**
     * Pairs a drawn TrouteLayer with its loaded troute data and the slot type it was published
     * under; troute, full and isRefresh read through to data.
     */
    class TrackState(
        val layer: TrouteLayer,
        private val data: LoadedTroute,
        val type: TrackType
    ) {
        constructor(layer: TrouteLayer, troute: Troute, troute_full: TrouteFull, refresh: Boolean, type: TrackType) : this(
            layer,
            LoadedTroute(troute, troute_full, refresh),
            type
        )

        val troute: Troute
            get() = data.troute

        val full: TrouteFull
            get() = data.full

        val isRefresh: Boolean
            get() = data.refresh

        override fun toString(): String {
            val klass = TrackState::class.simpleName
            // Hex hash code, so log lines can tell separate instances apart.
            val at = hashCode().toString(16)
            return "$klass@$at(id: '${layer.id}' t: $troute)"
        }
    }

    /**
     * Wraps a NavigationManager.RouteHolder with a refresh flag, which is true when the data came
     * from refreshHost rather than loadTroute.
     */
    class LoadedTroute internal constructor(private val route: NavigationManager.RouteHolder, val refresh: Boolean) {
        constructor(troute: Troute, troute_full: TrouteFull, refresh: Boolean) : this(
            NavigationManager.RouteHolder(troute, troute_full),
            refresh
        )

        val troute: Troute
            get() = route.troute
        val full: TrouteFull
            get() = route.fullRoute
    }

    /**
     * Describes one publishTrack call: the slot's value before and after, plus the caller's
     * isRemove flag.
     */
    class TrackChange(val type: TrackType, val previous: TrackState?, val current: TrackState?, val isRemove: Boolean)

    companion object {}

    //region flows
    private val trouteFlow = MutableStateFlow<Troute?>(null)
    val troute = trouteFlow.asStateFlow()

    private val loadingFlow = MutableStateFlow(false)
    val loading = loadingFlow.asStateFlow()

    private var refreshJob: Job? = null
    /**
     * Public and writable; setting it to false stops live log polling through the init block.
     */
    val autoRefresh: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private var liveLogJob: Job? = null

    /**
     * One state flow per TrackType, built from values(), so the !! lookups in flowFor, getTrack
     * and publishTrack always find an entry.
     */
    private val trackFlowsBacking = TrackType.values().associateWith { MutableStateFlow<TrackState?>(null) }
    private val trackFlowsByType = trackFlowsBacking.mapValues { it.value.asStateFlow() }

    val trackFlows = TrackFlows()
    inner class TrackFlows() {
        fun flowFor(type: TrackType) = trackFlowsByType[type]!!
    }

    val trackValues = TrackValues()
    inner class TrackValues() {
        fun getTrack(type: TrackType) = trackFlowsByType[type]!!.value
        // Returns only non-null tracks, in TrackType declaration order, since associateWith and
        // mapValues keep insertion order.
        fun getActiveTracks() = trackFlowsByType.values.mapNotNull { it.value }
    }

    /**
     * This indicates a *change* to a [TrackState] - if any updates are coming rapidly,
     * this could be dropped. Previous is the track's value before the update, and current is the newest one.
     */
    private val _trackChanges = MutableSharedFlow<TrackChange>(extraBufferCapacity = 5, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val trackChanges = _trackChanges.asSharedFlow()

    private val loadedTrouteFlow = MutableStateFlow<LoadedTroute?>(null)
    /**
     * Set only by onTrouteLoaded on success; a failed load leaves the previous value in place.
     */
    val loadedTroute = loadedTrouteFlow.asStateFlow()

    //endregion

    //region flow helpers
    fun publishTrack(type: TrackType, value: TrackState?, isRemove: Boolean = true) {
        // previous is read before the slot is overwritten, and the state flow is updated before
        // the change is emitted.
        val previous = trackFlows.flowFor(type).value
        val change = TrackChange(type, previous, value, isRemove)
        (trackFlowsBacking[type]!!)
            .let { flow -> flow.value = value }
        // tryEmit never suspends; with 5 extra slots and DROP_OLDEST, slow collectors lose older
        // changes while the track flow still holds the latest value.
        _trackChanges.tryEmit(change)
    }

    private fun onTrouteLoaded(troute: Troute, troute_full: TrouteFull?, refresh: Boolean) {
        Logger2.debug("onTrouteLoaded troute: $troute full: $troute_full refresh: $refresh, base: ${trouteFlow.value}")
        // Drops results for a troute that is no longer current, such as a refresh finishing after
        // another troute was selected.
        if (trouteFlow.value != troute) {
            return
        }

        if (troute_full == null) {
            Logger2.error("TrouteRequest failed to load full data for $troute")
        } else {
            loadedTrouteFlow.value = LoadedTroute(troute, troute_full, refresh)

            // Only a first load enables autoRefresh, reading the setting with default true;
            // refresh results never change it.
            if (!refresh) {
                if (AppUtils.getBooleanPref("com.evdetor.mobile.settings.AUTO_REFRESH", true)) {
                    autoRefresh.value = true
                }
            }
        }
    }

    fun showTrack(
        type: TrackType,
        troute: Troute,
        troute_full: TrouteFull,
        appearance: Appearance = Appearance()
    ) {
        // The track is published with refresh false, and troute and loadedTroute are left
        // unchanged.
        val layer = TrouteLayer(troute_full, null, appearance, prefs)
        publishTrack(type, TrackState(layer, troute, troute_full, false, type))
    }

    fun loadTroute(troute: Troute, troute_full: TrouteFull) {
        // Must be set first, because onTrouteLoaded discards data whose troute differs from the
        // current one.
        trouteFlow.value = troute
        onTrouteLoaded(troute, troute_full, false)
    }

    private fun refreshHost(host: ActionHost?) {
        Logger2.debug("refreshHostRetryOptional host: $host troute: ${troute.value}")

        val t = troute.value ?: return
        // A newer call cancels the running refresh job, so one refresh runs at a time.
        refreshJob?.also { running ->
            if (running.isActive) {
                Logger2.debug("refreshHostRetryOptional: cancelling previous refresh job")
                running.cancel()
            }
        }

        refreshJob = viewModelScope.launch(Dispatchers.IO) {
            loadingFlow.value = true

            val load = TrouteLoad(t).apply {
                setOffline(RWAppHelper.isOffline)
            }

            // With no host the load runs directly in this coroutine; otherwise it goes to
            // OfflineRetryableJobAction.
            if (host == null) {
                load.doWork()
            } else {
                OfflineRetryableJobAction.create(load, host)
            }

            // A cancelled job neither publishes nor clears loading, leaving that to the job that
            // replaced it.
            if (isActive) {
                if (load.hasNoError()) {
                    load.response?.troute?.also {
                        onTrouteLoaded(it.troute, it.full, true)
                    }
                }

                loadingFlow.value = false
            }
        }
    }

    init {
        // when we go to autoRefresh, with a non-null troute, we should start the liveLog job
        autoRefresh.combine(troute) { enabled, current ->
            if (enabled && current != null) {
                // A new emission of either flow restarts polling, because startLiveLogRefresh
                // cancels the earlier job.
                startLiveLogRefresh(current)
            } else {
                liveLogJob?.cancel()
            }
        }.launchIn(viewModelScope)
    }

    private fun startLiveLogRefresh(troute: Troute) {
        liveLogJob?.cancel()
        liveLogJob = viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                // A troute without a liveLog makes each loop just wait out the delay.
                troute.liveLog?.also { troute_log ->
                    LiveLogRequest(troute_log.id).let { req ->
                        req.doWork()

                        val log = req.result2

                        // A missing result counts as 0 updates, so it never triggers a refresh;
                        // with 7 fetched against 5 known updates, refreshHost(null) runs.
                        if ((log?.updates_count ?: 0) > troute_log.updates_count) {
                            refreshHost(null)
                        }
                    }
                }

                // The loop ends only when the job is cancelled, which delay checks.
                delay(30000)
            }
        }
    }
    //endregion
}
