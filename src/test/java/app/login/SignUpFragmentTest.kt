/*
 * Fills in the sign-up form in CreateAccountActivity, submits it and waits for the activity to
 * finish. It then checks both sides: the server's store accepts the new email and password, and
 * the app's Account is signed in with that email.
 */
package app.login

import android.app.Activity
import android.view.View
import android.widget.EditText
import app.api.ServerRule
import com.evdetor.mobile.activity.auth.CreateAccountActivity
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J10: the sign-up screen creates the account on the server and signs in with it. */
@RunWith(RobolectricTestRunner::class)
class SignUpFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun createsAccountAndSignsIn() {
        val activity = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.v_nickname_edit).setText("Bea")
        activity.findViewById<EditText>(R.id.v_email_edit).setText("bea@example.org")
        activity.findViewById<EditText>(R.id.v_password_edit).setText("secret12")
        activity.findViewById<View>(R.id.v_button).performClick()
        rule.waitUntil { activity.isFinishing }

        // A non-null log-in from the store shows the account was created there with this exact
        // password.
        assertNotNull(rule.server.store().logIn("bea@example.org", "secret12"))
        assertTrue(Account.get().hasAccount)
        assertEquals("bea@example.org", Account.get().email)
        // RESULT_OK tells the caller that the sign-up succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
