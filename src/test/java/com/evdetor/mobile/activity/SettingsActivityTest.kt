package com.evdetor.mobile.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.widget.RadioGroup
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.lib.util.CacheDirs
import com.evdetor.mobile.views.DrawerItemsView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import nl.snp.mobile.R

/**
 * Settings opens the screen its caller names and keeps the choices in the app's preferences. J74: Storage offers the
 * app's folder on each storage volume; choosing another moves the cached tiles there (FileMoveDialogFragment).
 */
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

    @Test
    fun storageChoiceMovesTheTiles() {
        // Robolectric's getExternalCacheDirs gives one volume, the app's current one; the phone now offers a card.
        val card = RuntimeEnvironment.getTempDirectory().create("sdcard")
        ShadowEnvironment.setExternalStorageDirectory(card)

        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        dash.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.more)
        AppHost.idle()
        // A tile file in the app's cache (written once home has started: home imports the tiles it finds then).
        val tile = File(CacheDirs.getCacheDir(app), "tiles/12/34/56.png").apply { parentFile!!.mkdirs(); writeText("tile") }
        val more = dash.findViewById<DrawerItemsView>(R.id.menu_items)
        AppHost.tap(more, dash.getString(R.string.settings))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()
        val rows = settings.preferenceScreen.rootAdapter
        val row = (0 until rows.count).single { (rows.getItem(it) as Preference).key == "com.evdetor.mobile.settings.STORAGE_LOCATION" }
        settings.listView.performItemClick(rows.getView(row, null, settings.listView), row, 0)
        // The list's window is drawn (a frame) before the user picks: a pick before that never closes the list, so no
        // change comes. The pick closes it through a dismiss posted to that window; the change then shows the move.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val choices = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        assertEquals(card.toString(), choices.adapter.getItem(0).toString())
        choices.performItemClick(choices.adapter.getView(0, null, choices), 0, 0)
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()

        val move = ShadowDialog.getLatestDialog()
        assertTrue(AppHost.texts(move.window!!.decorView).contains(app.getString(R.string.moving_files)))
        AppHost.waitUntil { !move.isShowing }
        val moved = File(CacheDirs.getCacheDir(app), "tiles/12/34/56.png")
        assertTrue(moved.path.startsWith(card.toString()) && moved.readText() == "tile")
        assertFalse(tile.exists())
    }
}
