package com.evdetor.mobile.expactivities

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.evdetor.mobile.activity.auth.CreateAccountActivity
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J83: the experience's exit screen asks to save the activities and leads to sign-up. */
@RunWith(RobolectricTestRunner::class)
class SyncActivityActivityTest {
    @Test
    fun exitScreenLeadsToSignUp() {
        // The drawer home's exit intent for an ended experience (DrawerHomeActivityTest); it goes up through
        // TaskStackBuilder, which Robolectric does not record.
        val start = Intent().putExtra("EXTRA_EXIT_SCREEN", true)
        val activity = Robolectric.buildActivity(SyncActivityActivity::class.java, start).setup().get()
        assertEquals(activity.getString(R.string.exit), activity.findViewById<TextView>(R.id.v_return).text.toString())

        activity.findViewById<View>(R.id.v_sign_up).performClick()
        assertEquals(CreateAccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
