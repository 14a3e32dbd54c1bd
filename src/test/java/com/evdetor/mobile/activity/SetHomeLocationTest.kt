/*
 * Opens Settings after rule.signIn(), clicks the row keyed "pref_home_location" and checks that it
 * starts SetHomeLocation. That screen is built from the started intent, the map is long-pressed
 * and Save is clicked. The test passes once the signed-in user's profile holds both lat and lng
 * and the screen is finishing.
 */
package com.evdetor.mobile.activity

import android.preference.Preference
import android.view.View
import app.api.ServerRule
import com.evdetor.mobile.fragments.maps.MapsTestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import nl.snp.mobile.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J89: Settings › Home location opens the map; a long press puts the home marker there and Save sends its position
 * as the account's lat and lng preferences (POST /set_preference.json).
 */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class SetHomeLocationTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun longPressAndSaveSetsHome() {
        val user = rule.signIn()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rows = settings.preferenceScreen.rootAdapter
        // single() throws if no row or more than one row carries this key, so the click below
        // lands on exactly the home location row.
        val row = (0 until rows.count).single { (rows.getItem(it) as Preference).key == "pref_home_location" }
        settings.listView.performItemClick(rows.getView(row, null, settings.listView), row, 0)
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(SetHomeLocation::class.java.name, started.component?.className)

        val screen = Robolectric.buildActivity(SetHomeLocation::class.java, started).setup().get()
        val map = MapsTestHost.mapView(screen.window.decorView)
        // A quarter of the map's width and height keeps the press inside the map. On a 1000 by 800
        // view it lands at 250, 200.
        MapsTestHost.longPress(map, map.width / 4f, map.height / 4f)
        screen.findViewById<View>(R.id.save).performClick()
        rule.waitUntil { user.profile.has("lat") && user.profile.has("lng") }
        assertTrue(screen.isFinishing)
    }
}
