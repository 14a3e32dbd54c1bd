/*
 * Walks the no-account path inside an installed experience. It goes from the launcher to the
 * experience home, opens the drawer's View activities row, then the rides list header, then the
 * save screen, and finally reaches sign-up. Each screen is built by hand from the intent the
 * previous one started, because Robolectric does not launch started activities itself.
 */
package com.evdetor.mobile.expactivities

import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import app.api.ServerRule
import app.database.TrouteDao
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.DrawerHomeActivity
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.activity.auth.CreateAccountActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.fragments.troutes.LibraryHost
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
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

/** J83: in an experience with no account, the drawer's View activities row opens the rides list, whose "save your
 *  activities" start opens the save screen, which leads to sign-up. */
@RunWith(RobolectricTestRunner::class)
class SyncActivityActivityTest {
    @get:Rule val rule = ServerRule()

    @After fun leave() {
        // The active experience is process-wide state, so clearing it lets the next test start
        // without one.
        Experience.currentResponse = null
    }

    @Test
    fun ridesListLeadsToSignUp() {
        // An installed experience (downloaded from the server) and a ride recorded on this phone.
        Experience.load(rule.downloadExperience("Club rides").get("id").asString)!!.experience.install()
        // A local trip owned by the current account id gives the rides list a ride to show.
        TrouteDao.upsert(Troute(TrouteRemoteId.make("501")).apply { type = Troute.Type.Trip; name = "Morning ride"; userId = Account.get().id })
        LibraryHost.bindSyncServices()

        val launcher = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        // With an experience installed, the launcher starts the experience home; that started
        // intent is used to build it.
        val home = Robolectric.buildActivity(DrawerHomeActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // Passing false skips the animation, so the drawer's rows can be tapped at once.
        home.drawerLayout.openDrawer(GravityCompat.START, false)
        // Finds the drawer row by its label text and taps it.
        AppHost.tap(home.findViewById(R.id.menu_items), home.getString(R.string.view_activities))
        val list = Robolectric.buildActivity(MyActivityActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val header = list.findViewById<View>(R.id.v_header_container)
        // The header becomes visible only after the list loads, so the test waits for it before
        // tapping.
        MapsTestHost.waitUntil("the rides list's header") { header.visibility == View.VISIBLE }
        AppHost.tap(header, list.getString(R.string.save_your_activities_title))

        val save = Robolectric.buildActivity(SyncActivityActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The return label shows the save screen knows it was opened inside an experience.
        assertEquals(save.getString(R.string.return_to_experience), save.findViewById<TextView>(R.id.v_return).text.toString())
        AppHost.tap(save.window.decorView, save.getString(R.string.create_account))
        assertEquals(CreateAccountActivity::class.java.name, shadowOf(save).nextStartedActivity.component?.className)
        // The save screen finishes itself after handing over to sign-up.
        assertTrue(save.isFinishing)
    }
}
