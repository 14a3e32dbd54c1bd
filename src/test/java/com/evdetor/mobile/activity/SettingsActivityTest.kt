package com.evdetor.mobile.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.CheckBoxPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import nl.snp.mobile.R

/** Settings opens the screen its caller names and keeps the choices in the app's preferences. */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class SettingsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun intentFor(screen: String): Intent {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        SettingsActivity.start(caller, screen)
        return shadowOf(caller).nextStartedActivity
    }

    @Test
    fun recordingScreenOpensAndStoresItsChoices() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intentFor("pref_midride")).setup().get()
        assertEquals("pref_midride", activity.preferenceScreen.key)

        val autoPause = activity.findPreference(app.getString(R.string.pref_auto_pause_key)) as CheckBoxPreference
        val before = autoPause.isChecked
        autoPause.isChecked = !before

        val prefs = app.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE)
        assertEquals(!before, prefs.getBoolean(app.getString(R.string.pref_auto_pause_key), before))
    }

    @Test
    fun sensorsEntryStartsTheSensorScreen() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, intentFor("pref_sensors")).setup()
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals("com.evdetor.mobile.activity.BluetoothSetupActivity", started.component?.className)
        assertTrue(controller.get().isFinishing)
    }
}
