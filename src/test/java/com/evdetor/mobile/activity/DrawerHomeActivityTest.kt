package com.evdetor.mobile.activity

import app.api.ServerRule
import com.evdetor.mobile.fragments.webview.RWWebViewFragment
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.views.DrawerItemsView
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

/** Experience home (J03): with an experience installed the launcher hands over to the drawer home with the
 *  experience's rows; when the server says the experience has ended (J81), the app marks it for purging, leaves it
 *  and the drawer home closes. */
@RunWith(RobolectricTestRunner::class)
class DrawerHomeActivityTest {
    @get:Rule val rule = ServerRule()

    @After fun leave() {
        Experience.currentResponse = null
    }

    @Test
    fun launcherHandsOverAndEndedExperienceExits() {
        val exp = rule.downloadExperience("Harbour Tour")
        val id = exp.get("id").asString
        Experience.load(id)!!.experience.install()

        val launcher = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        val handOver = shadowOf(launcher).nextStartedActivity
        assertEquals(DrawerHomeActivity::class.java.name, handOver.component?.className)
        assertTrue(launcher.isFinishing)

        exp.addProperty("active", false)
        val home = Robolectric.buildActivity(DrawerHomeActivity::class.java, handOver).setup().get()
        val rows = home.findViewById<DrawerItemsView>(R.id.menu_items).items.map { it.title }
        assertEquals(home.getString(R.string.home), rows.first())
        assertEquals(home.getString(R.string.exit), rows.last())
        assertTrue(home.supportFragmentManager.fragments.any { it is RWWebViewFragment })

        // The exit screen goes up over home through TaskStackBuilder, which Robolectric does not record.
        rule.waitUntil { !Experience.active() }
        assertEquals(RWGPSDashActivity::class.java, BaseHomeActivity.getTargetClass())
        assertTrue(home.isFinishing)
        // Marked for purging; a run a week later deletes it (ExperiencePurgeJobTest).
        assertTrue(Experience.makeStorageLocation(id).resolve("PURGE_MARKER").exists())
    }
}
