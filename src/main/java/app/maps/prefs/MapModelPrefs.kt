/*
 * Keeps map display settings as state flows backed by the app's preference store, each keyed by a
 * base key plus the shared keySuffix. A setting's value is resolved as the in-memory override,
 * then the stored value read for the current key, then the default. Changing keySuffix makes each
 * setting drop its stored-value subscription and subscribe to the new key in viewModelScope.
 * Subclasses decide only how raw stored values are read and written.
 */
package app.maps.prefs

import android.content.SharedPreferences
import com.evdetor.mobile.RWApp
import app.main.RWAppHelper.PreferenceStore
import com.evdetor.mobile.fragments.maps.RWMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

class MapModelPrefs(val viewModelScope: CoroutineScope) {
    private val settings: PreferenceStore = RWApp.getApp().getPrefs()
    /**
     * Changing this suffix moves every setting to a different set of stored keys at once.
     */
    val keySuffix = MutableStateFlow("")

    /**
     * A read that returns null, for a missing or wrong-typed value, falls back to the default.
     */
    abstract inner class Pref<T : Any>(private val baseKey: String, private var default: T) {
        val pref: Pref<T> get() = this
        protected abstract fun read(value: Any?): T?
        protected abstract fun write(editor: SharedPreferences.Editor, key: String, value: T)

        // Only setOverride changes this, so state is always recomputed when it changes.
        var override: T? = null
            private set

        private val state = MutableStateFlow(default)
        val flow = state.asStateFlow()
        val value: T get() = flow.value

        // Example: with no override and a stored map type name that matches no entry, read gives
        // null and the value becomes Rwgps.
        private fun resolve() = override
            ?: settings.observe(baseKey + keySuffix.value).value?.let { read(it) }
            ?: default

        // Recomputed at once, so the new default shows when there is no override and no readable
        // stored value.
        fun setDefault(value: T) {
            default = value
            state.value = resolve()
        }

        // Passing null clears the override, and the stored or default value shows again.
        fun setOverride(value: T?) {
            override = value
            state.value = resolve()
        }

        // Follows the full key and re-subscribes to the stored value whenever the suffix changes
        private val keyFlow = keySuffix.map { baseKey+it }.onEach { key ->
            loadJob?.cancel()
            // Cancelling the previous job keeps one subscription per setting, so updates from an
            // old key cannot overwrite the new key's value.
            loadJob = settings.observe(key)
                .onEach { state.value = override ?: read(it) ?: default }
                .launchIn(viewModelScope)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, baseKey+keySuffix.value)

        // Writes under the key last emitted by keyFlow. The flow is not set here but changes
        // through the key's subscription.
        fun save(value: T) = settings.edit(commit = true) { write(it, keyFlow.value, value) }
        private var loadJob: Job? = null
    }

    private inner class BooleanPref(baseKey: String, defaultValue: Boolean) : Pref<Boolean>(baseKey, defaultValue) {
        /**
         * The let with an empty block turns the editor result into Unit to match the abstract
         * signature.
         */
        override fun write(editor: SharedPreferences.Editor, key: String, value: Boolean) = editor.putBoolean(key, value).let {}
        override fun read(value: Any?): Boolean? = value as? Boolean
    }

    private inner class MapTypePref(baseKey: String) : Pref<RWMap.MapType>(baseKey, RWMap.MapType.Rwgps) {
        /**
         * Matches by enum name, so an unknown or renamed stored name falls back to the default.
         */
        override fun read(value: Any?): RWMap.MapType? = (value as? String)?.let { v -> RWMap.MapType.entries.find { it.name == v } }
        override fun write(editor: SharedPreferences.Editor, key: String, value: RWMap.MapType) = editor.putString(key, value.name).let {}
    }

    /**
     * Exposing these through pref gives callers the base Pref type, not the private subclasses.
     */
    private val mapTypePref = MapTypePref("com.evdetor.mobile.settings.MAP_TYPE_NAME").pref
    private val showPoisPref = BooleanPref("com.evdetor.mobile.settings.SHOW_POIS", true).pref
    private val showCuesPref = BooleanPref("com.evdetor.mobile.settings.SHOW_CUES", false).pref
    private val showArrowsPref = BooleanPref("com.evdetor.mobile.settings.SHOW_ARROWS", true).pref
    private val showMileagePref = BooleanPref("com.evdetor.mobile.settings.SHOW_MILEAGE", false).pref
    private val showScaleBarPref = BooleanPref("com.evdetor.mobile.settings.SHOW_SCALE_BAR", false).pref
    private val autoRefreshPref = BooleanPref("com.evdetor.mobile.settings.AUTO_REFRESH", false).pref

    // Heatmap stuff
    private val showHeatmapPref = BooleanPref("com.evdetor.mobile.settings.SHOW_HEATMAP", false).pref
    private val showPersonalHeatmapPref = BooleanPref("com.evdetor.mobile.settings.SHOW_PERSONAL_HEATMAP", false).pref
    private val showSurfacesPref = BooleanPref("com.evdetor.mobile.settings.SHOW_SURFACES", true).pref
    private val showTerrainPref = BooleanPref("com.evdetor.mobile.settings.SHOW_TERRAIN", false).pref

    /**
     * Held in memory only and never written to the preference store.
     */
    val visibleRouteIds = MutableStateFlow<List<Int>>(emptyList())
    val autoRefresh get() = autoRefreshPref

    /**
     * Callers use these to read flows, set overrides or save values.
     */
    val mapType get() = mapTypePref
    val showPois get() = showPoisPref
    val showCues get() = showCuesPref
    val showArrows get() = showArrowsPref
    val showMileage get() = showMileagePref
    val showScaleBar get() = showScaleBarPref

    val showHeatmap get() = showHeatmapPref
    val showPersonalHeatmap get() = showPersonalHeatmapPref
    val showSurfaces get() = showSurfacesPref
    val showTerrain get() = showTerrainPref
}
