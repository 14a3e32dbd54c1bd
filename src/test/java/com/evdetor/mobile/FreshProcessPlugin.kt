package com.evdetor.mobile

import android.os.Looper
import com.evdetor.mobile.lib.jobs.net.HttpClients
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.output.TTSHelper
import com.evdetor.mobile.lib.util.CacheDirs
import com.evdetor.mobile.service.RWLoggingService
import app.ui.NetworkMonitor
import com.evdetor.mobile.core.async.AsyncJobExecutor
import com.squareup.picasso.Picasso
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * A phone starts RWApp once per process; Robolectric builds a new one for every test in the same class loader.
 * Before each test's application is created, this clears the process-wide state the previous test's app set up:
 * Picasso's singleton (it may be set only once), HttpClients' disk cache and clients (in that app's cache folder),
 * the Account read from the previous app's prefs, the job executor, the speech output (TTSHelper), the network
 * monitor (NetworkMonitor), CacheDirs' folders, the running RWLoggingService and the log tree (Timber) of the previous app.
 * It works whatever application class a test runs, the manifest's RWApp included.
 * Registered in META-INF/services.
 */
class FreshProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // The app's HTTP clients take the JVM's trust store when built: the stand-in hosts' certificate is in it first.
        appserver.Hosts.trust()
        // Before the first test of a sandbox there is no main looper yet, and nothing to clear.
        if (Looper.getMainLooper() == null) return
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        HttpClients::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
        val clients = HttpClients::class.java.getDeclaredField("clientsByNetwork\$delegate").apply { isAccessible = true }
        (((clients.get(null) as Lazy<*>).value) as MutableMap<*, *>).clear()
        Account::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The speech output a previous test's logger subscribed to (a new app gets a new TextToSpeech).
        TTSHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        TTSHelper::class.java.getDeclaredField("subscriberCount").apply { isAccessible = true }.setInt(null, 0)
        for (dir in listOf("storageLocation", "offlineDir", "cacheDir")) {
            CacheDirs::class.java.getDeclaredField(dir).apply { isAccessible = true }.set(null, null)
        }
        RWLoggingService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Jobs deliver their results on the thread that first used the executor; a new app starts a new one.
        AsyncJobExecutor.peekInstance()?.reset()
        // The network monitor watches the previous app's connectivity.
        NetworkMonitor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        timber.log.Timber.uprootAll()
    }
}
