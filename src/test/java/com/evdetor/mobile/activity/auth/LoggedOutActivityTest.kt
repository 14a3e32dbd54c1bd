package com.evdetor.mobile.activity.auth

import android.content.Intent
import android.net.Uri
import android.view.View
import app.api.ServerRule
import com.evdetor.mobile.core.async.AsyncJobExecutor
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J08: the logged-out landing, opened through its starter, leads to the log-in and sign-up screens. */
@RunWith(RobolectricTestRunner::class)
class LoggedOutActivityTest {
    @get:Rule val rule = ServerRule()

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

    @Test
    fun emailFinalizeLinkIsSentOnce() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/fb_email_finalize?key=k3y"))
        val controller = Robolectric.buildActivity(LoggedOutActivity::class.java, link).setup()
        assertEquals(LoggedOutActivity::class.java.name, controller.get().packageManager.resolveActivity(link, 0)?.activityInfo?.name)

        // The user switches away and comes back: the link's request is not sent again.
        controller.pause().resume()
        // (A job taken off the queue is briefly neither queued nor running, so the server's record is awaited too.)
        rule.waitUntil {
            rule.server.store().list("email_finalizations").isNotEmpty() &&
                !AsyncJobExecutor.getInstance().hasPendingJob(LoggedOutActivity::class.java.name)
        }
        assertEquals(listOf("k3y"), rule.server.store().list("email_finalizations").map { it.get("key").asString })
    }
}
