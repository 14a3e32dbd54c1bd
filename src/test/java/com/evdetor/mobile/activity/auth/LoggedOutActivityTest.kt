package com.evdetor.mobile.activity.auth

import android.view.View
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J08: the logged-out landing, opened through its starter, leads to the log-in and sign-up screens. */
@RunWith(RobolectricTestRunner::class)
class LoggedOutActivityTest {
    @Test
    fun opensLogInAndSignUp() {
        val controller = Robolectric.buildActivity(LoggedOutActivity::class.java, LoggedOutActivity.getLogoutIntent()).setup()
        val activity = controller.get()

        activity.findViewById<View>(R.id.sign_in).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // RWAppCompatActivity lets one launch through until the landing resumes: come back from the log-in screen first.
        controller.pause().resume()
        activity.findViewById<View>(R.id.create_account).performClick()
        assertEquals(CreateAccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
