/*
 * Exercises LoginActivity along two paths. The first is a password log-in against an account
 * signed up in the server's store, checked through Account and the activity's result. The second
 * is the Facebook button, whose started SDK activity is answered by hand with an empty result.
 */
package app.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.auth.LoginActivity
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J09: the log-in screen signs in against the server and finishes with RESULT_OK; the Facebook button starts the
 *  SDK's log-in screen, and a failed Facebook log-in shows the SDK's error on the form. */
@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun logsInWithPassword() {
        rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // There is no account at first, so the later checks show that this log-in created it.
        assertFalse(Account.get().hasAccount)

        activity.findViewById<EditText>(R.id.v_email_edit).setText("ann@example.org")
        activity.findViewById<EditText>(R.id.v_password_edit).setText("secret12")
        activity.findViewById<android.view.View>(R.id.v_button).performClick()
        // The activity finishing is the sign that the log-in has completed.
        rule.waitUntil { activity.isFinishing }

        assertTrue(Account.get().hasAccount)
        assertEquals("ann@example.org", Account.get().email)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun facebookLogInStartsAndItsFailureShows() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.v_facebook_button).performClick()
        // Takes the activity the button started for a result, so that its reply can be delivered
        // back.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", started.intent.component?.className)

        // The SDK's screen ends without a log-in result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        AppHost.idle()
        // The error view must hold exactly one non-empty text; its wording comes from the SDK and
        // is not checked.
        assertTrue(AppHost.texts(activity.findViewById(R.id.v_error)).single().isNotEmpty())
    }
}
