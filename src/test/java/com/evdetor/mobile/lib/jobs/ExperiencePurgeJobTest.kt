package com.evdetor.mobile.lib.jobs

import app.main.RWAppHelper
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.experiences.Experience
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J81: an installed experience that has ended is reported and marked on one run, and removed from
 * the device by a run after the marker's week is up; a running one stays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RWAppHelper::class)
class ExperiencePurgeJobTest {
    /** Lays out an unpacked experience package: its manifest, as the server sends it. */
    private fun install(id: String, active: Boolean): File {
        val dir = Experience.makeStorageLocation(id)
        File(dir, "experiences/$id").mkdirs()
        File(dir, "experiences/$id/details.json")
            .writeText("""{"experience": {"id": "$id", "club_id": "7", "name": "$id", "active": $active}}""")
        return dir
    }

    @Test
    fun purgesEndedExperienceAfterAWeek() {
        val ended = install("spring-tour", active = false)
        val running = install("club-rides", active = true)

        val first = ExperiencePurgeJob().apply { doWork() }
        assertEquals(listOf("spring-tour"), first.expiredExperiences.map { it.id })
        assertTrue(ended.exists())
        val marker = File(ended, "PURGE_MARKER")
        assertTrue(marker.exists())

        // The week since marking has passed.
        marker.writeText(RWGson.gson.toJson(Date(System.currentTimeMillis() - 1000)))
        ExperiencePurgeJob().doWork()
        assertFalse(ended.exists())
        assertTrue(File(running, "experiences/club-rides/details.json").exists())
    }
}
