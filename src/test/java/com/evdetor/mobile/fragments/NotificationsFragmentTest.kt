/*
 * Checks the notifications screen that the Dash's notifications menu item opens, against the test
 * server that ServerRule starts. One test has a second account follow the first, then signs the
 * first back in and expects one row saying "followed you". The other seeds a notification whose
 * primary action posts to a join endpoint that fails, taps Join, and expects a failure toast while
 * the button stays enabled. Both tests go through openBell, which must run after sign-in because
 * the list loads while the host activity starts.
 */
package com.evdetor.mobile.fragments

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import api.PasswordLoginRequest
import app.api.ServerRule
import app.follow.CreateFollow
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.Follow
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/** J06: the Dash bell opens the notifications list (/notifications.json); a follow shows there; a failed action says so. */
@RunWith(RobolectricTestRunner::class)
class NotificationsFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun bellListsMyNotifications() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        // Bob signs in first so that the follow request is sent as him; it targets ann's id,
        // passed as a string.
        PasswordLoginRequest("bob@example.org", "secret12").doWork()
        val follow = CreateFollow(ann.id.toString(), Follow.Level.Follow)
        follow.doWork()
        assertNull(follow.error)
        // Auth is cleared before the second login so that the notifications load for ann and not
        // under bob's session.
        Account.clearAuth()
        PasswordLoginRequest("ann@example.org", "secret12").doWork()

        val list = openBell()
        // Exactly one row is expected, because the follow is the only thing that happened to ann.
        assertEquals(1, list.adapter!!.itemCount)
        // The message argument prints every text in the list when the check fails.
        assertTrue(AppHost.texts(list).toString(), AppHost.texts(list).any { it.contains("followed you") })
    }

    @Test
    fun failedActionShowsTheFailure() {
        val ann = rule.signIn()
        // An invitation to a club that has since been removed: joining it answers 404.
        rule.server.store().add("notifications", JsonObject().apply {
            addProperty("title", "Join Harbour Riders"); addProperty("rich_title", "Join Harbour Riders")
            addProperty("lockscreen_hint", "Join Harbour Riders"); addProperty("read_status", "unseen"); addProperty("archived", false)
            add("cta_primary", JsonObject().apply {
                addProperty("label", "Join"); addProperty("endpoint", "/clubs/99/join"); addProperty("success_text", "You joined Harbour Riders")
            })
        }, ann.id)

        val list = openBell()
        // The button is looked up before the tap so that its enabled state can be checked after
        // the failure.
        val join = list.findViewById<Button>(R.id.v_cta_primary)
        // The toast count is taken before the tap, so the wait below ends on either a new toast or
        // the success text, whichever comes first.
        val toasts = ShadowToast.shownToastCount()
        AppHost.tap(list, "Join")
        rule.waitUntil { ShadowToast.shownToastCount() > toasts || "You joined Harbour Riders" in AppHost.texts(list) }
        assertEquals("Action Failed", ShadowToast.getTextOfLatestToast())
        // A failed action leaves the button enabled.
        assertTrue(join.isEnabled)
        assertFalse("You joined Harbour Riders" in AppHost.texts(list))
    }

    /** Opens the notifications from the Dash bell and waits for the list. */
    private fun openBell(): RecyclerView {
        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        dash.onOptionsItemSelected(RoboMenuItem(R.id.m_notifications))
        // The menu item starts FragmentHostActivity rather than swapping a fragment in place; its
        // intent is replayed below to build that activity.
        val started = shadowOf(dash).nextStartedActivity
        assertEquals(FragmentHostActivity::class.java.name, started.component!!.className)

        val host = Robolectric.buildActivity(FragmentHostActivity::class.java, started).setup().get()
        val list = host.findViewById<RecyclerView>(R.id.v_list)
        // An empty list makes this wait time out instead of letting the test pass.
        rule.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // A 1080x1920 layout makes the RecyclerView bind its rows, so their texts and the Join
        // button can be found.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        AppHost.idle()
        return list
    }
}
