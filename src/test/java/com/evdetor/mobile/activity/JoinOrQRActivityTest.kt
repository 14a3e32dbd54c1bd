/*
 * Checks the code-entry screen against one app code seeded in the server store. A wrong code is
 * submitted first, and the test waits until the error view shows code_invalid. The right code is
 * then typed in lower case, while the stored code is upper case, so the lookup must ignore case.
 * Success starts the stored link and finishes the activity.
 */
package com.evdetor.mobile.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J79: a typed app code is looked up on the server and its link is opened; a code the server doesn't know shows the error. */
@RunWith(RobolectricTestRunner::class)
class JoinOrQRActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun enteredCodeOpensItsLinkAndAWrongOneShowsTheError() {
        rule.server.store().add("app_codes", JsonObject().apply {
            addProperty("code", "AB12")
            addProperty("uri", "rwgps://app/users/7")
        }, 0)
        val activity = Robolectric.buildActivity(JoinOrQRActivity::class.java).setup().get()
        val error = activity.findViewById<TextView>(R.id.errorForm)

        // The server knows no such code, so the screen should stay open and show the error.
        activity.findViewById<EditText>(R.id.code).setText("zz99")
        activity.findViewById<View>(R.id.submit).performClick()
        rule.waitUntil { error.visibility == View.VISIBLE }
        assertTrue(AppHost.texts(activity.window.decorView).contains(activity.getString(R.string.code_invalid)))

        activity.findViewById<EditText>(R.id.code).setText("ab12")
        activity.findViewById<View>(R.id.submit).performClick()
        rule.waitUntil { activity.isFinishing }

        assertEquals("rwgps://app/users/7", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.isFinishing)
    }
}
