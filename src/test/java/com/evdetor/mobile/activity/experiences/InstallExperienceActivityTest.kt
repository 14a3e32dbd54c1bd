package com.evdetor.mobile.activity.experiences

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.api.ServerRule
import com.evdetor.mobile.activity.DrawerHomeActivity
import com.evdetor.mobile.core.async.AsyncJobExecutor
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.util.CacheDirs
import com.evdetor.mobile.service.RequestWithProgressService
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * J80: the experience link loads the experience from the server and offers its pack; Download fetches the pack (the
 * files stored for the experience, zipped by the server), unpacks and installs it, then opens the experience's home screen;
 * a pack URL answering 404 leaves no pack file (its error body is not kept as the download).
 */
@RunWith(RobolectricTestRunner::class)
class InstallExperienceActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun linkDownloadsAndInstallsThePack() {
        val id = rule.server.store().add("experiences", JsonObject().apply {
            addProperty("name", "Harbour Tour")
            addProperty("club_id", "1")
            addProperty("location", "Harbour")
            addProperty("description", "A ride round the harbour")
            addProperty("active", true)
            add("package", JsonObject().apply {
                addProperty("id", "9")
                addProperty("created_at", "2026-01-01T00:00:00Z")
                addProperty("updated_at", "2026-01-01T00:00:00Z")
            })
        }, 0).get("id").asString
        rule.server.store().add("experience_files", JsonObject().apply {
            addProperty("experience_id", id)
            addProperty("path", "experiences/$id/pages/home.html")
            addProperty("content", "<h1>Harbour Tour</h1>")
        }, 0)
        val activity = openLink(id)

        val download = activity.findViewById<View>(R.id.download)
        rule.waitUntil { download.visibility == View.VISIBLE }
        assertEquals("Harbour Tour", activity.findViewById<TextView>(R.id.title).text.toString())
        download.performClick()

        try {
            MapsTestHost.waitUntil("the pack installed") { Experience.currentId() == id }
            assertEquals("<h1>Harbour Tour</h1>", Experience.get("experiences/$id/pages/home.html")!!.readText())
            assertEquals(DrawerHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        } finally {
            // The active experience is process state; the next test's app starts without it, as a new process would.
            Experience.currentResponse = null
        }
    }

    @Test
    fun packAnsweringNotFoundIsNotKeptAsThePack() {
        val exp = rule.server.store().add("experiences", JsonObject().apply {
            addProperty("name", "Harbour Tour")
            addProperty("club_id", "1")
            addProperty("active", true)
        }, 0)
        val id = exp.get("id").asString
        // The experience names a pack the server no longer has: its URL answers 404.
        exp.add("package", JsonObject().apply {
            addProperty("id", "9")
            addProperty("package_url", rule.server.baseUrl() + "/experiences/$id/package.zip")
            addProperty("package_file_size", 2048)
        })
        val activity = openLink(id)

        val download = activity.findViewById<View>(R.id.download)
        rule.waitUntil { download.visibility == View.VISIBLE }
        download.performClick()

        rule.waitUntil { !AsyncJobExecutor.getInstance().hasPendingJob("InstallExperienceLongProcesses") }
        val pack = Experience.makeExperiencesDestination().resolve("$id.zip")
        assertFalse("the error body was kept as the pack: " + (if (pack.exists()) pack.readText() else ""), pack.exists())
        // The screen tells of the failed download and offers Download again.
        rule.waitUntil { activity.findViewById<TextView>(R.id.status).text == activity.getString(R.string.network_error) }
        assertTrue(download.isEnabled)
    }

    private fun openLink(id: String): InstallExperienceActivity {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/experiences/$id"))
        // Robolectric hands bindService the binder a test registers; a device hands the service's own.
        val service = Intent(RuntimeEnvironment.getApplication(), RequestWithProgressService::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            service, service.component, Robolectric.setupService(RequestWithProgressService::class.java).onBind(service))
        // Robolectric's volumes report no free space unless given some: 400 MB free for the offline folder.
        ShadowStatFs.registerStats(CacheDirs.getOfflineDir(RuntimeEnvironment.getApplication()), 200_000, 100_000, 100_000)
        return Robolectric.buildActivity(InstallExperienceActivity::class.java, link).setup().get()
    }
}
