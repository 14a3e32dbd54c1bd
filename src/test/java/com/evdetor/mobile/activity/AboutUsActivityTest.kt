/*
 * Checks two Settings rows by feeding each row's started intent into a fresh activity: the About
 * row, then the share row. The local tap helper finds the row whose Preference key matches, clicks
 * it and returns the intent the settings screen started. The share row's activity is expected to
 * start a chooser that wraps a text share, and then finish.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.preference.Preference
import com.evdetor.mobile.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import nl.snp.mobile.R

/** J07: from the launcher, More › Settings › About opens the About screen under its title (its up arrow leaves it);
 *  Settings › Share this app opens the share chooser with the app's text. */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class AboutUsActivityTest {
    @Test
    fun aboutAndShareThisAppFromSettings() {
        val settings = AppHost.openMoreRow(R.string.settings, SettingsActivity::class.java)
        fun tap(key: String): Intent {
            val rows = settings.listView
            // first throws NoSuchElementException when no row carries the key, so a renamed
            // preference key fails here.
            val position = (0 until rows.adapter.count).first { (rows.adapter.getItem(it) as Preference).key == key }
            rows.performItemClick(null, position, 0)
            return shadowOf(settings).nextStartedActivity
        }

        val about = Robolectric.buildActivity(AboutUsActivity::class.java, tap("pref_about")).setup().get()
        assertEquals(about.getString(R.string.about_title), about.title.toString())
        // Stands in for the up arrow by sending android.R.id.home straight to
        // onOptionsItemSelected.
        about.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(about.isFinishing)

        val info = Robolectric.buildActivity(InfoActivity::class.java, tap("pref_share")).setup().get()
        val chooser = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(info.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(info.isFinishing)
    }
}
