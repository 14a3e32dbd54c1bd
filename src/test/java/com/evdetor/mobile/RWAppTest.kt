/*
 * Checks what the manifest's application leaves after start-up: one application instance, the full
 * set of notification channels, a generated client id, the replace-elevations preference and the
 * default uncaught-exception handler.
 */
package com.evdetor.mobile

import android.app.NotificationManager
import app.resources2.AppUtils
import com.evdetor.mobile.output.RWNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import nl.snp.mobile.R

/** Start-up (J84): the manifest's RWApp runs onCreate: crash handler, channels, first-run preferences. */
@RunWith(RobolectricTestRunner::class)
class RWAppTest {
    @Test
    fun onCreatePreparesTheApp() {
        val app = RWApp.getApp()
        assertSame(app, RuntimeEnvironment.getApplication())

        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels
        // The ids are compared as sets, so registration order does not matter, but every Channels
        // entry must be registered and no other channel may exist.
        assertEquals(RWNotification.Channels.values().map { it.id }.toSet(), channels.map { it.id }.toSet())

        val prefs = AppUtils.getSharedPrefs(app)
        assertNotNull(prefs.getString("com.evdetor.mobile.settings.CLIENT_ID", null))
        // No pressure sensor here, so elevations are replaced by default.
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_replace_elevations_key), false))
        // A prefix match on the class name also accepts a nested or anonymous class inside RWApp,
        // such as one named RWApp$1.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(RWApp::class.java.name))
    }
}
