/*
 * Drives RWGPSDashActivity under Robolectric against a server from AppHost.startServer(), stopped
 * in finally so that a failing assertion still releases it. Each tab change checks a RadioGroup id
 * and then calls AppHost.idle() before the fragment in R.id.fragment_content is read. The banner
 * test uses the RecordingHost rule instead: it starts a ride from the launcher and records before
 * any tab is checked.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.recording.RecordingHost
import com.evdetor.mobile.fragments.lists.DrawerItemsFragment
import com.evdetor.mobile.fragments.webview.HomeWebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import nl.snp.mobile.R

/**
 * Home (J01): the launcher opens on the Home tab with its web page, and the tabs swap the screens under the toolbar; while
 * a ride records, each tab shows the "Ride in progress" banner.
 */
@RunWith(RobolectricTestRunner::class)
class RWGPSDashActivityTest {
    @get:Rule val recording = RecordingHost()

    @Test
    fun opensOnHomeAndTabsSwapTheScreens() {
        val server = AppHost.startServer()
        try {
            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            AppHost.idle()
            val tabs = activity.findViewById<RadioGroup>(R.id.bottom_navigation)
            assertEquals(R.id.home, tabs.checkedRadioButtonId)
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_content) is HomeWebViewFragment)

            tabs.check(R.id.more)
            AppHost.idle()
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_content) is DrawerItemsFragment)
            // The toolbar title must equal the More radio button's label, so changing either text
            // changes what this asserts.
            assertEquals(activity.findViewById<RadioButton>(R.id.more).text, activity.supportActionBar?.title)
        } finally {
            server.stop()
        }
    }

    @Test
    fun homeLinkSwitchesBackToTheHomeTab() {
        val server = AppHost.startServer()
        try {
            val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup()
            AppHost.idle()
            val tabs = dash.get().findViewById<RadioGroup>(R.id.bottom_navigation)
            tabs.check(R.id.more)
            AppHost.idle()

            // setPackage limits resolution to this app. The next assertion confirms that the
            // manifest routes this rwgps link to the dashboard itself, so newIntent models the
            // link reaching the running activity rather than starting a new one.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/home#home")).setPackage(dash.get().packageName)
            assertEquals(RWGPSDashActivity::class.java.name, dash.get().packageManager.resolveActivity(link, 0)?.activityInfo?.name)
            dash.newIntent(link)
            AppHost.idle()
            assertEquals(R.id.home, tabs.checkedRadioButtonId)
            assertTrue(dash.get().supportFragmentManager.findFragmentById(R.id.fragment_content) is HomeWebViewFragment)
        } finally {
            server.stop()
        }
    }

    @Test
    fun bannerShowsWhileARideRecords() {
        lateinit var activity: RWGPSDashActivity
        // startFromLauncher hands over the launched activity, kept in the lateinit for the loop.
        // The click on go_ride starts the ride, and ride(3) runs before any tab is checked.
        recording.startFromLauncher { activity = it; it.findViewById<View>(R.id.go_ride).performClick() }
        recording.ride(3)
        // Back on the launcher, each tab opened shows the banner.
        for (tab in listOf(R.id.more, R.id.library, R.id.home)) {
            activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(tab)
            AppHost.idle()
            val page = activity.supportFragmentManager.findFragmentById(R.id.fragment_content)!!.requireView()
            val banner = page.findViewById<ViewGroup>(R.id.v_in_progress_anchor).getChildAt(0) as TextView
            assertEquals(View.VISIBLE, banner.visibility)
            // The expected prefix is ride_in_progress formatted with an empty argument and
            // trimmed, so the check holds whatever value fills that slot. The banner text doubles
            // as the failure message.
            assertTrue(banner.text.toString(), banner.text.startsWith(activity.getString(R.string.ride_in_progress, "").trim()))
        }
    }
}
