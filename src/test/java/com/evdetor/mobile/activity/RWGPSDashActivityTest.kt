package com.evdetor.mobile.activity

import android.widget.RadioButton
import android.widget.RadioGroup
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.fragments.lists.DrawerItemsFragment
import com.evdetor.mobile.fragments.webview.HomeWebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import nl.snp.mobile.R

/** Home (J01): the launcher opens on the Home tab with its web page, and the tabs swap the screens under the toolbar. */
@RunWith(RobolectricTestRunner::class)
class RWGPSDashActivityTest {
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
            assertEquals(activity.findViewById<RadioButton>(R.id.more).text, activity.supportActionBar?.title)
        } finally {
            server.stop()
        }
    }
}
