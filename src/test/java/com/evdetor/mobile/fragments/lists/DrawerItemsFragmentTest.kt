/*
 * Opens the Dash and switches its bottom navigation to More. It finds each menu row by the
 * DrawerItem stored in the row's tag, comparing that item's title to a string resource. The
 * Settings row must start SettingsActivity, and the My profile row, with no one signed in, must
 * show LoginRequiredDialogFragment.
 */
package com.evdetor.mobile.fragments.lists

import android.view.View
import android.widget.RadioGroup
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.activity.SettingsActivity
import com.evdetor.mobile.dialog_fragment.LoginRequiredDialogFragment
import com.evdetor.mobile.views.DrawerItemsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import nl.snp.mobile.R

/** More menu (J04): Settings opens the settings screen; signed out, My profile asks to log in first. */
@RunWith(RobolectricTestRunner::class)
class DrawerItemsFragmentTest {
    @Test
    fun rowsOpenTheirScreens() {
        val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.more)
        AppHost.idle()
        val rows = activity.findViewById<DrawerItemsView>(R.id.menu_items)
        // The lookup throws if no row carries that title.
        fun row(title: Int): View = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { (it.tag as com.evdetor.mobile.model.DrawerItem).title == activity.getString(title) }

        // Clearing the activities started earlier means nextStartedActivity below returns the one
        // the Settings row started.
        shadowOf(activity).clearNextStartedActivities()
        row(R.string.settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        row(R.string.my_profile).performClick()
        AppHost.idle()
        // The dialog is found among the Dash's fragments only after the idle step lets the
        // fragment transaction run.
        assertTrue(activity.supportFragmentManager.fragments.any { it is LoginRequiredDialogFragment })
    }
}
