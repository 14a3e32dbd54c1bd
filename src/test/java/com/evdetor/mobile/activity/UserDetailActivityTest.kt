package com.evdetor.mobile.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.adapter.TabPagerAdapter
import com.evdetor.mobile.lib.model.troutes.Troute
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        rule.server.store().add("routes", named("Carl's loop"), rule.server.store().signUp("carl@example.org", "secret12", "Carl").id)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/users/${bob.id}"))
        val activity = Robolectric.buildActivity(UserDetailActivity::class.java, intent).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        val pager = activity.findViewById<ViewPager>(R.id.v_pager)

        fun shown(tab: Int): List<String> {
            tabs.getTabAt(tab)!!.select()
            AppHost.idle()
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
        val args = qr.keySet().mapNotNull { qr.get(it) as? Bundle }.single()
        assertEquals("https://rides.example/users/${bob.id}", args.getString("ShareQRFragment.URI"))
    }
}
