/*
 * Application base class that, in onCreate, registers itself as the shared instance, builds a
 * preference store, binds two stored flags to offline mode and metric units, makes sure a client
 * id exists and installs a Picasso singleton. The store keeps one StateFlow per observed key, and
 * its change listener pushes fresh values into those cached flows. Memory callbacks log process
 * memory figures, and logIfNewDay reprints the device banner once the UTC day changes. Because
 * prefs is lateinit, getPrefs, logDeviceInfo and the companion helpers need onCreate to have run
 * first.
 */
package app.main

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.os.Process
import androidx.annotation.StringRes
import app.resources2.AppUtils
import app.resources2.ResourceIds
import base.AppDispatchers
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.GsonBuilder
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.jobs.net.HttpClients
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.util.PicassoFactory
import com.squareup.picasso.Picasso
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import logging.Logger2
import providers.Authorities

open class RWAppHelper : AppDispatchers() {
    /**
     * Values are exposed raw as Any?, so callers must check the type themselves. get turns a
     * string resource into the key name. edit hands an editor to the action and then saves it.
     */
    interface PreferenceStore {
        fun observe(key: String): StateFlow<Any?>
        fun get(@StringRes keyRes: Int): StateFlow<Any?>
        fun edit(commit: Boolean, action: (SharedPreferences.Editor) -> Unit)
    }

    // Holds the current value of a single preference key
    private class PrefFlow(value: Any?) {
        /**
         * Only the store writes to state. Callers get the read-only flow.
         */
        val state = MutableStateFlow(value)
        val flow = state.asStateFlow()
    }

    /**
     * Assigned in onCreate. Any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: PreferenceStore

    protected fun logDeviceInfo(context: String) {
        Logger2.log("=============================================")
        Logger2.log("Pathway Android $context")
        Logger2.log("Package name: ${getAppPackageName()}")
        Logger2.log("Version code: ${getVersionCode()}")
        Logger2.log("Version name: ${getVersionName()}")
        Logger2.log("Android version: ${getAndroidVersion()}")
        Logger2.log("Device Manufacturer: ${getDeviceManufacturer()}")
        Logger2.log("Device Model: ${getDeviceModel()}")
        Logger2.log("Locale: ${Locale.getDefault()}")
        // Goes through the store, so it also caches a flow for this key. The value is null if no
        // id was ever saved.
        Logger2.log("ClientID: ${getPrefs().observe("com.evdetor.mobile.settings.CLIENT_ID").value}")
        val account = Account.get()
        Logger2.log("User: ${account.id} (hasAccount: ${account.hasAccount})")
        Logger2.log("Experience ID: ${Experience.current?.id}")
        Logger2.log("Server: ${AppUtils.getServerOrigin()}")
        Logger2.log("=============================================")

        // Read by logIfNewDay to decide whether the banner is due again.
        lastLogged = Instant.now()
    }

    fun getPrefs() = prefs

    /**
     * Starts null, so the first logIfNewDay call always logs.
     */
    private var lastLogged: Instant? = null

    private inner class SharedPreferencesStore(private val prefs: SharedPreferences) : PreferenceStore {
        /**
         * Kept in a field because SharedPreferences holds its listeners only weakly, and an inline
         * lambda could be garbage-collected.
         */
        private val listener = OnSharedPreferenceChangeListener { prefs, key ->
            onPreferenceChanged(prefs, key)
        }

        init {
            prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        override fun edit(commit: Boolean, action: (SharedPreferences.Editor) -> Unit) {
            val editor = prefs.edit()
            action(editor)
            // commit writes synchronously and its Boolean result is ignored here. apply writes in
            // the background. Registered listeners are notified in both cases.
            if (commit) {
                editor.commit()
            } else {
                editor.apply()
            }
        }

        /**
         * Gains one entry for each distinct key that is observed, and entries are never removed.
         */
        private val flowsByKey = mutableMapOf<String, PrefFlow>()

        override fun observe(key: String): StateFlow<Any?> {
            // The first observe("x") creates a flow holding the current value. Later calls return
            // that same instance.
            return flowsByKey[key]?.flow ?:  getOrCreateFlow(key).flow
        }

        override fun get(@StringRes keyRes: Int): StateFlow<Any?> {
            return observe(getString(keyRes))
        }

        private fun getOrCreateFlow(key: String): PrefFlow {
            // prefs.all copies the whole map each time. A missing key starts the flow at null.
            val flow = PrefFlow(prefs.all[key])
            flowsByKey[key] = flow
            return flow
        }

        private fun onPreferenceChanged(prefs: SharedPreferences, key: String?) {
            // Only keys that were already observed get updated. A null key matches no entry, so
            // nothing changes.
            flowsByKey[key]?.state?.value = this.prefs.all[key]
        }
    }

    open fun configureGson(builder: GsonBuilder) {}

    open fun onAppReady() {}

    open fun onPostCreate() {}

    override fun onCreate() {
        super.onCreate()

        instance = this
        Authorities.init(this)
        // The result is discarded. The call only obtains the analytics instance early.
        getAnalytics()
        val sharedPrefs =
            getSharedPreferences("com.evdetor.mobile", MODE_PRIVATE)
        prefs = SharedPreferencesStore(sharedPrefs)
        // A StateFlow emits its current value at once, so offline mode is set from the stored
        // value at startup and again on each change. A missing or non-Boolean value counts as
        // false.
        prefs.get(ResourceIds.pref_offline_key)
            .onEach { setOffline(it is Boolean && it) }
            .launchIn(getAppScope())
        prefs.observe("remote.metric_units")
            .onEach { units -> RWConvertBase.setMetric(units is Boolean && units) }
            .launchIn(getAppScope())

        // this is a first time pref. Generate it if null
        if (sharedPrefs.getString("com.evdetor.mobile.settings.CLIENT_ID", null) == null) {
            // Runs only when no id is stored, so each install keeps the id made on its first
            // launch.
            val editor = sharedPrefs.edit()
            editor.putString(
                "com.evdetor.mobile.settings.CLIENT_ID",
                UUID.randomUUID().toString()
            )

            editor.apply()
        }
        val picasso = Picasso.Builder(this)
            .downloader(
                PicassoFactory.createPicasso(this)
            ).build()
        // Picasso throws if a singleton is already set, so this must run only once per process.
        Picasso.setSingletonInstance(picasso)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Logger2.log("onLowMemory: %s", memoryUsage())
    }

    override fun onTerminate() {
        super.onTerminate()
        Logger2.log("onTerminate")
        // On devices onTerminate is normally never called, because it only runs in emulated
        // processes.
        HttpClients.clearClients()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Any level not listed is shown as "Unknown". The raw number is logged beside it.
        val name = when (level) {
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "COMPLETE"
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "MODERATE"
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> "RUNNING_UI_HIDDEN"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
            else -> "Unknown"
        }
        Logger2.log("onTrimMemory: %s (%d), %s", name, level, memoryUsage())
    }

    fun logIfNewDay(context: String) {
        // Example: the last banner at 23:59 UTC and a call at 00:01 UTC the next day truncate to
        // different days, so the banner is logged again.
        if (lastLogged?.truncatedTo(ChronoUnit.DAYS) != Instant.now().truncatedTo(ChronoUnit.DAYS)) {
            logDeviceInfo(context)
        }
    }

    private fun memoryUsage(): String {
        // Returns an empty string if the service or the memory info is missing, so the log line
        // still prints.
        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return ""
        val memInfo = am.getProcessMemoryInfo(listOf(Process.myPid()).toIntArray()).firstOrNull() ?: return ""
        return String.format(
            Locale.getDefault(),
            "totalPrivateDirty: %,d kB, totalPSS: %,d kB, totalSharedDirty: %,d kB",
            memInfo.totalPrivateDirty,
            memInfo.totalPss,
            memInfo.totalSharedDirty
        )
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun getAnalytics(): FirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    // Uploads carry the raw sensor columns (GPS accuracy, wheel and crank revolutions, barometer) from debug builds.
    fun includeSensors() = isDebugBuild()

    companion object {
        @JvmStatic
        lateinit var instance: RWAppHelper
            protected set

        // Reads through instance, so it throws if onCreate has not run yet.
        val isOffline get() = instance.isOffline()

        fun logEvent(event: String, params: Bundle?) {
            instance.getAnalytics().logEvent(event, params)
        }
    }
}
