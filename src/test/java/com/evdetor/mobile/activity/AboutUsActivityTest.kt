package com.evdetor.mobile.activity

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.annotation.Config
import nl.snp.mobile.R

/** The About screen opens under its title and its up arrow leaves it. */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@Config(application = Application::class)
class AboutUsActivityTest {
    @Test
    fun showsAboutTitleAndUpArrowLeaves() {
        val activity = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.about_title), activity.title.toString())

        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
