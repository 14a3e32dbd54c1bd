package com.evdetor.mobile.lib.jobs

import app.api.ServerRule
import com.evdetor.mobile.activity.DrawerHomeActivity
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.experiences.Experience
import com.google.gson.JsonObject
import java.util.Date
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J81: the drawer home of an experience the server says has ended runs the purge (the app's job queue), which marks
 * it; the next purge after the marker's week (the drawer home of the next ended experience) deletes its files, and
 * a running experience's files stay. (The purge RWApp.onCreate queues is dropped: no screen has started the job
 * executor yet.)
 */
@RunWith(RobolectricTestRunner::class)
class ExperiencePurgeJobTest {
    @get:Rule val rule = ServerRule()

    @After fun leave() {
        Experience.currentResponse = null
    }

    /** The experience is entered, then ends on the server; the launcher hands over to its drawer home. */
    private fun enterUntilEnded(exp: JsonObject) {
        Experience.load(exp.get("id").asString)!!.experience.install()
        exp.addProperty("active", false)
        val launcher = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        Robolectric.buildActivity(DrawerHomeActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
        rule.waitUntil { !Experience.active() }
    }

    @Test
    fun endedExperienceIsDeletedByThePurgeAfterItsWeek() {
        val (spring, autumn, club) = listOf("Spring tour", "Autumn tour", "Club rides").map { rule.downloadExperience(it) }
        fun files(exp: JsonObject) = Experience.makeStorageLocation(exp.get("id").asString)

        enterUntilEnded(spring)
        val marker = files(spring).resolve("PURGE_MARKER")
        assertTrue(marker.exists())
        // The marker's week has passed.
        marker.writeText(RWGson.gson.toJson(Date(System.currentTimeMillis() - 1000)))

        enterUntilEnded(autumn)
        assertFalse(files(spring).exists())
        assertTrue(files(autumn).resolve("PURGE_MARKER").exists())
        assertTrue(files(club).resolve("experiences/${club.get("id").asString}/details.json").exists())
    }
}
