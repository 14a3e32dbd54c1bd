package com.evdetor.mobile.expactivities

import android.app.Activity
import android.content.Intent
import android.view.View
import app.api.ServerRule
import app.library.empty.RideLibraryFragment
import app.storage.RecordingStateChecks
import com.evdetor.mobile.activity.DrawerHomeActivity
import com.evdetor.mobile.activity.recording.RecordingHost
import com.evdetor.mobile.lib.model.experiences.Experience
import nl.snp.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/**
 * On a device the experience home lies under the recording screen in its task, so Finish goes up to it
 * (navigateUpTo answers true); Robolectric keeps no task and answers false, and the screen would start home anew.
 */
@Implements(Activity::class)
class HomeUnderneath : ShadowActivity() {
    @Implementation
    fun navigateUpTo(@Suppress("UNUSED_PARAMETER") upIntent: Intent): Boolean {
        realActivity.finish()
        return true
    }
}

/** J82: in an experience with no account, Record › Finish shows the activity promo, which leads to the list of my activities. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HomeUnderneath::class])
class ActivityViewPromoActivityTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val host = RecordingHost()

    @After fun leave() {
        Experience.currentResponse = null
    }

    @Test
    fun finishShowsThePromoAndItsList() {
        // An installed experience: downloaded from the server.
        Experience.load(rule.downloadExperience("Club rides").get("id").asString)!!.experience.install()

        // The launcher hands over to the experience home, whose record button starts the ride.
        host.startFromLauncher { dash ->
            val home = Robolectric.buildActivity(DrawerHomeActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()
            home.findViewById<View>(R.id.log_route).performClick()
        }
        val screen = host.screen
        host.ride(5)
        host.waitUntil("recording") { screen.tripViewModel.state.value == RecordingStateChecks.Recording }
        screen.findViewById<View>(R.id.playpause).performLongClick()
        host.waitUntil("paused") { screen.tripViewModel.state.value == RecordingStateChecks.PAUSED }
        screen.findViewById<View>(R.id.v_end).performClick()

        // The screen goes up to home and shows the promo over it.
        val shown = shadowOf(screen).nextStartedActivity
        assertEquals(ActivityViewPromoActivity::class.java.name, shown?.component?.className)
        val promo = Robolectric.buildActivity(ActivityViewPromoActivity::class.java, shown).setup().get()
        promo.findViewById<View>(R.id.v_activity).performClick()
        val next = shadowOf(promo).nextStartedActivity
        assertEquals(MyActivityActivity::class.java.name, next.component?.className)
        assertTrue(promo.isFinishing)

        val list = Robolectric.buildActivity(MyActivityActivity::class.java, next).setup().get()
        assertTrue(list.supportFragmentManager.findFragmentById(R.id.v_fragment_content) is RideLibraryFragment)
    }
}
