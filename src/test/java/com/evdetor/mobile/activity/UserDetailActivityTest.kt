/*
 * Opens other users' pages from rwgps users links and checks what they show. The first test seeds
 * a trip and a route for Bob and a route for Carl. It selects tabs by index, 1 for Rides and 2 for
 * Routes, and reads the Troute names from each page's list. It then returns to tab 0 and checks
 * that the QR share intent carries Bob's public URL. The second test gives Ann a week start, logs
 * her in and compares the stats panel's week after stepping back one week.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.adapter.TabPagerAdapter
import com.evdetor.mobile.lib.model.troutes.Troute
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** J21: another user's page (rwgps://app/users/<id>) lists that user's trips and routes in its Rides and Routes tabs,
 *  and its menu offers the user's QR code (J28). */
@RunWith(RobolectricTestRunner::class)
class UserDetailActivityTest {
    @get:Rule val rule = ServerRule()

    private fun named(name: String) = JsonObject().apply { addProperty("name", name); addProperty("visibility", 0) }

    @Test
    fun ridesAndRoutesTabsListThatUsersTroutes() {
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        rule.server.store().add("trips", named("Bob's commute"), bob.id)
        rule.server.store().add("routes", named("Bob's loop"), bob.id)
        // Carl's route is the control: a list that ignored the user id would show it in Bob's
        // Routes tab as well.
        rule.server.store().add("routes", named("Carl's loop"), rule.server.store().signUp("carl@example.org", "secret12", "Carl").id)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/users/${bob.id}"))
        val activity = Robolectric.buildActivity(UserDetailActivity::class.java, intent).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        val pager = activity.findViewById<ViewPager>(R.id.v_pager)

        fun shown(tab: Int): List<String> {
            tabs.getTabAt(tab)!!.select()
            AppHost.idle()
            // The page is read from the TabPagerAdapter at the tab's own index, so tab order and
            // adapter order must match.
            val page = (pager.adapter as TabPagerAdapter).getItem(tab)
            val list = page.requireView().findViewById<ListView>(R.id.list)
            rule.waitUntil { (list.adapter?.count ?: 0) > 0 }
            return (0 until list.adapter.count).map { (list.adapter.getItem(it) as Troute).name!! }
        }
        assertEquals(listOf("Bob's commute"), shown(1))
        assertEquals(listOf("Bob's loop"), shown(2))

        // J28: the profile tab offers the user's QR code, which opens on its own screen.
        tabs.getTabAt(0)!!.select()
        AppHost.idle()
        shadowOf(activity).clickMenuItem(R.id.share_qr)
        val qr = shadowOf(activity).nextStartedActivity.extras!!
        // The QR screen's arguments must be the only Bundle among the started intent's extras;
        // single() throws if there are none or several.
        val args = qr.keySet().mapNotNull { qr.get(it) as? Bundle }.single()
        assertEquals("https://rides.example/users/${bob.id}", args.getString("ShareQRFragment.URI"))
    }

    /** J21: the profile's stats, Week then back one, for an account whose weeks start on Saturday: the week shown
     *  starts on the Saturday on or before that day a week ago. */
    @Test
    fun statsWeekBackStartsOnTheAccountsFirstWeekday() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        // Set before the login below so it is in place when Ann logs in. Asserting a null error
        // stops the test at a failed login instead of at the week check.
        ann.profile.addProperty("weeks_start_on", 6)
        assertNull(PasswordLoginRequest("ann@example.org", "secret12").apply { doWork() }.error)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/users/${ann.id}"))
        val activity = Robolectric.buildActivity(UserDetailActivity::class.java, intent).setup().get()
        rule.waitUntil { activity.findViewById<TextView>(R.id.v_user_name)?.text?.toString() == "Ann" }
        val stats = activity.findViewById<View>(R.id.v_user_stats_panel)
        AppHost.tap(stats, activity.getString(R.string.uc_week))
        AppHost.tap(stats, "<")
        // If today is a Wednesday, a week ago was also a Wednesday, and previousOrSame steps back
        // four days to the Saturday before it. On a Saturday it stays put. Only that Saturday's
        // day of month is compared with v_week.
        val start = LocalDate.now().minusWeeks(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))
        assertEquals(start.dayOfMonth.toString(), activity.findViewById<TextView>(R.id.v_week).text.toString())
    }
}
