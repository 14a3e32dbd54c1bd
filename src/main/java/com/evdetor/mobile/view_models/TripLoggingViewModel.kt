/*
 * Holds the trip screen's UI state, which it takes from three sources: async request handlers
 * registered on named channels, shared preferences watched through a change listener, and setters
 * that callers invoke. Handler callbacks write into LiveData with postValue, while preference
 * changes and setters write StateFlows directly. The combined tracking state, keep-screen-on and
 * orientation-lock values are built with combine and started eagerly in viewModelScope, so each
 * has a value before anyone collects it. Listeners are registered in init and removed in
 * onCleared, so they are active only while the view model is alive.
 */
package com.evdetor.mobile.view_models

import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.main.RWAppHelper
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.jobs.NavJob
import com.evdetor.mobile.lib.jobs.RideStatsCalculator
import com.evdetor.mobile.lib.jobs.net.troutes.LiveStreamRequest
import com.evdetor.mobile.lib.model.OtherRider
import com.evdetor.mobile.lib.nav.NavData
import com.evdetor.mobile.lib.util.MutableValueLiveData
import com.evdetor.mobile.model.MapControls
import com.evdetor.mobile.service.LiveLogger
import com.evdetor.mobile.service.StateChange
import app.jobs2.LiveLogJob
import app.jobs2.NoopJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger2
import app.metrics.data.ConcreteInstantData
import app.metrics.data.ConcreteNavData
import nl.snp.mobile.R
import prefs.getSharedPreferences
import app.storage.RecordMapContext

class TripLoggingViewModel: ViewModel() {
    /**
     * Timer coroutine that hides the pause instructions; showPauseInstructions checks whether it
     * is active, and hidePauseInstructions cancels it.
     */
    private var pauseJob: Job? = null

    /**
     * Last job passed to setTrip, kept next to the snapshot that setTrip publishes in tripState.
     */
    private var trip: NavJob? = null

    /**
     * Stored preferences pick a mode by its ordinal through values(), so reordering these entries
     * changes what saved values mean.
     */
    enum class KeepScreenOnMode {
        Disabled, // Never keep the screen on
        /**
         * Keeps the screen on only while navigationMode is true and the trip is not paused.
         */
        NavOnly,
        Always // Always keep the screen on
    }

    /**
     * Ordinals are read from preferences as with KeepScreenOnMode; flag is the matching
     * ActivityInfo screen orientation constant.
     */
    enum class OrientationLockMode(val flag: Int) {
        Disabled(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
        Portrait(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
        Landscape(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    }

    /**
     * Resolves the preference keys and defaults from app resources once, when constructed; each
     * reader takes a prefs argument so the change listener can pass in the instance that fired.
     */
    private class HandlebarPrefs {
        private val resources = RWAppHelper.instance.resources

        val enableKey = resources.getString(R.string.pref_enable_handlebar_key)
        private val enableDefault = resources.getBoolean(R.bool.pref_handlebar_default)

        val screenOnKey = resources.getString(R.string.pref_handlebar_screen_on_key)
        private val screenOnDefault = resources.getString(R.string.pref_handlebar_screen_on_default)

        val lockOrientationKey = resources.getString(R.string.pref_handlebar_lock_orientation_key)
        private val lockOrientationDefault = resources.getString(R.string.pref_handlebar_lock_orientation_default)

        fun readKeepScreenOnMode(prefs: SharedPreferences = getSharedPreferences()): KeepScreenOnMode {
            val raw = prefs.getString(screenOnKey, null) ?: screenOnDefault
            val parsedInt = Integer.parseInt(raw)
            // The stored number is used as an ordinal, e.g. "1" gives NavOnly; a number outside
            // 0..2 such as "5" makes getOrNull return null, so the code falls back to Disabled.
            val value = KeepScreenOnMode.values().getOrNull(parsedInt)

            if (value == null) {
                Logger2.i("Failed to parse KeepScreenOnMode from pref '$raw'")
                return KeepScreenOnMode.Disabled
            }

            return value
        }

        fun readOrientationLockMode(prefs: SharedPreferences = getSharedPreferences()): OrientationLockMode {
            val raw = prefs.getString(lockOrientationKey, null) ?: lockOrientationDefault
            val parsedInt = Integer.parseInt(raw)
            // Same ordinal lookup, e.g. "2" gives Landscape and "3" falls back to Disabled.
            val value = OrientationLockMode.values().getOrNull(parsedInt)

            if (value == null) {
                Logger2.i("Failed to parse OrientationLockMode from pref '$raw'")
                return OrientationLockMode.Disabled
            }

            return value
        }

        fun readEnabled(prefs: SharedPreferences = getSharedPreferences()): Boolean {
            // The resource default applies when the key has never been written.
            return prefs.getBoolean(enableKey, enableDefault)
        }
    }

    // map control state (do they need to be saveable?)
    val fullscreenMode = MutableValueLiveData(MapControls.FullscreenMode.Collapsed)

    /**
     * Read by keepScreenOnFlow, where it matters only in NavOnly mode.
     */
    val navigationMode = MutableStateFlow(false)
    /**
     * Written with postValue from navListener so the handler can update it from any thread.
     */
    private val navigationPaused = MutableValueLiveData(false)
    private val navData = MutableValueLiveData<NavData?>(null)
    /**
     * Starts from the current LiveLogger's rider list when an instance exists, otherwise from an
     * empty list.
     */
    private val otherRiders = MutableValueLiveData(
        LiveLogger.getInstance()?.otherRidersList ?: emptyList()
    )

    // the current state of live tracking
    val loggerState = MutableStateFlow<StateChange?>(null)

    // the current state of map recording
    val recordingState = MutableStateFlow<RecordMapContext.RecordMapState?>(null)

    // combines loggerState and recordingState into a single state
    val state = combine(recordingState, loggerState) { recordingState, loggerState ->
        recordingState ?: loggerState?.newState
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // various states and data flows for the trip view
    private val isPausedState = MutableStateFlow(false)
    val pauseHintVisible = MutableStateFlow(false)
    /**
     * Written only by showPauseInstructions and hidePauseInstructions; callers see it read-only
     * through pauseInstructionsFlow.
     */
    private val pauseInstructionsVisible = MutableStateFlow(false)
    val pauseInstructionsFlow = pauseInstructionsVisible.asStateFlow()
    private val tripState = MutableStateFlow<ConcreteNavData?>(null)
    val tripFlow = tripState.asStateFlow()
    /**
     * Created with the default capacity, so it is a rendezvous channel: a send suspends until a
     * receiver takes it.
     */
    val events = Channel<Unit>()
    val stockIntroRunning = MutableStateFlow(false)
    val location = MutableStateFlow<Location?>(null)

    // logic for keeping the screen on
    private val handlebarPrefs = HandlebarPrefs()
    /**
     * Master switch: when false it forces keepScreenOnFlow to false and orientationLockModeFlow to
     * Disabled.
     */
    private val keepScreenOnPref = MutableStateFlow(handlebarPrefs.readEnabled())
    val keepScreenOnPrefFlow = keepScreenOnPref.asStateFlow()
    private val keepScreenOnMode = MutableStateFlow(handlebarPrefs.readKeepScreenOnMode())
    /**
     * Example: with NavOnly, navigating true, not paused and the pref on, the result is true;
     * setting isPaused makes it false.
     */
    val keepScreenOnFlow = combine(
        keepScreenOnPrefFlow,
        keepScreenOnMode,
        isPausedState,
        navigationMode
    ) { keepScreenOnPref, keepScreenOnMode, isPaused, navigating ->
        when (keepScreenOnMode) {
            KeepScreenOnMode.Disabled -> false
            KeepScreenOnMode.NavOnly -> navigating && !isPaused
            KeepScreenOnMode.Always -> true
        } && keepScreenOnPref
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // logic for locking orientation
    private val orientationLockMode = MutableStateFlow(handlebarPrefs.readOrientationLockMode())
    /**
     * Example: with Portrait stored but the handlebar pref off, the result is Disabled
     * (SCREEN_ORIENTATION_UNSPECIFIED).
     */
    val orientationLockModeFlow = combine(
        keepScreenOnPrefFlow,
        orientationLockMode
    ) { keepScreenOnPref, orientationLockMode ->
        if (keepScreenOnPref) orientationLockMode else OrientationLockMode.Disabled
    }.stateIn(viewModelScope, SharingStarted.Eagerly, OrientationLockMode.Disabled)

    // stats
    private val rideStatsState = MutableStateFlow<ConcreteInstantData?>(null)
    val rideStatsFlow = rideStatsState.asStateFlow()
    /**
     * The setter is private, so only setRideStats changes it, keeping it in step with
     * rideStatsState.
     */
    var rideStats: RideStatsCalculator? = null
        private set
    /**
     * Passing null clears both the stored job and the published snapshot.
     */
    fun setTrip(trip: NavJob?) {
        this.trip = trip
        tripState.value = trip?.let { ConcreteNavData.from(it) }
    }

    /**
     * Stores the calculator and publishes a ConcreteInstantData snapshot of it; null clears both.
     */
    fun setRideStats(stats: RideStatsCalculator?) {
        rideStats = stats
        rideStatsState.value = stats?.let { ConcreteInstantData.from(it) }
    }

    // accessors
    val isPaused get() = isPausedState.value
    /**
     * Returns the MutableStateFlow itself rather than a read-only view, so a holder can change the
     * paused state that keepScreenOnFlow reads.
     */
    val pausedState get() = isPausedState
    /**
     * Casts to the read-only LiveData type so observers cannot post values.
     */
    val navigationPausedLive get() = navigationPaused as LiveData<Boolean>
    val navDataLive get() = navData as LiveData<NavData?>
    val otherRidersLive get() = otherRiders as LiveData<List<OtherRider>>

    /**
     * Receives results on the NAV_AND_STATS channel registered in init, with one onRequestOk
     * overload for each request type.
     */
    private val navListener = object: AsyncRequestHandler() {
        @Suppress("UNUSED_PARAMETER")
        fun onRequestOk(r: NoopJob) {
            // A NoopJob result is the only case here that clears nav data.
            navData.postValue(null)
        }

        @SuppressWarnings("UNUSED_PARAMETER")
        fun onRequestOk(r: NavJob) {
            // The paused flag is published on every NavJob result, before its nav data is checked.
            navigationPaused.postValue(r.isPaused)

            var nav: NavData? = r.navData
            if (r.isPaused) {
                // don't show nav data in a paused state
                nav = null
            }

            // When paused or when the job has no nav data, nothing is posted, so the previously
            // posted nav data remains.
            if (nav != null) {
                navData.postValue(nav)
            }
        }

        @SuppressWarnings("UNUSED_PARAMETER")
        fun onRequestOk(r: LiveStreamRequest) {
            // Replaces the whole rider list with the one carried by the stream request.
            otherRiders.postValue(r.getOtherRiders())
        }
    }

    fun hidePauseInstructions() {
        Logger2.d("hidePauseInstructions")
        // Cancels the timer first so that a pending hide cannot run later against a newer show.
        pauseJob?.cancel()
        pauseInstructionsVisible.value = false
    }

    // Shows pause instructions for 5 seconds unless they are already showing.
    fun showPauseInstructions() {
        Logger2.d("showPauseInstructions")
        // An active job means the instructions are already on screen; calls made during the window
        // neither restart nor extend it.
        if (pauseJob?.isActive == true) {
            Logger2.d("showPauseInstructions: pause instructions already visible, bailing")
            return
        }

        pauseInstructionsVisible.value = true
        // Launched in viewModelScope, so clearing the view model also cancels the pending hide.
        pauseJob = viewModelScope.launch {
            delay(5000)
            Logger2.d("showPauseInstructions: hiding instructions after 5000 ms")
            pauseInstructionsVisible.value = false
        }
    }

    /**
     * Listens on the LiveLogger channel registered in init.
     */
    private val eventListener = object: AsyncRequestHandler() {
        @Suppress("UNUSED_PARAMETER")
        fun onRequestOk(r: LiveLogJob) {
            // A LiveLogJob with no entry empties the rider list.
            if (r.entry == null) {
                otherRiders.postValue(listOf())
            }
        }
    }

    /**
     * Rereads only the setting whose key changed, from the preferences instance that fired; other
     * keys are ignored.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        when (key) {
            handlebarPrefs.enableKey -> keepScreenOnPref.value = handlebarPrefs.readEnabled(preferences)
            handlebarPrefs.screenOnKey -> keepScreenOnMode.value = handlebarPrefs.readKeepScreenOnMode(preferences)
            handlebarPrefs.lockOrientationKey -> orientationLockMode.value = handlebarPrefs.readOrientationLockMode(preferences)
        }
    }

    init {
        // These channel names must match the ones the senders use, or the handlers never fire.
        navListener.register("com.evdetor.mobile.lib.metrics.NAV_AND_STATS")
        eventListener.register("com.evdetor.LiveLogger")

        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onCleared() {
        super.onCleared()

        // Unregistering stops the handlers from posting into a cleared view model.
        navListener.unRegister()
        eventListener.unRegister()
        
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }

    companion object
}
