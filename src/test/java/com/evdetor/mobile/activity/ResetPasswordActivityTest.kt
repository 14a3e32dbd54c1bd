/*
 * Follows a password reset end to end against the ServerRule's store. An account is signed up, and
 * the reset dialog on LoginActivity is filled and submitted. The test then waits for a mail record
 * to appear. The token in that record builds the rwgps reset link, which must resolve to
 * ResetPasswordActivity. The new password entered there is checked only through the store's logIn
 * results.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.auth.LoginActivity
import com.evdetor.mobile.dialog_fragment.ResetPasswordDialog
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J11: the log-in screen's reset dialog sends the typed e-mail to /forgot_password.json; the mailed link (resolved through
 * the manifest) opens the screen that sets the new password on the server.
 */
@RunWith(RobolectricTestRunner::class)
class ResetPasswordActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun resetDialogMailsALinkThatSetsTheNewPassword() {
        val store = rule.server.store()
        store.signUp("ann@example.org", "secret12", "Ann")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.v_reset_password).performClick()
        AppHost.idle()
        // The dialog is found by its class name used as tag; shown under another tag, the lookup
        // gives null and the cast fails.
        val dialog = login.supportFragmentManager.findFragmentByTag(ResetPasswordDialog::class.java.name) as ResetPasswordDialog
        dialog.requireView().findViewById<EditText>(R.id.reset_email_field).setText("ann@example.org")
        dialog.requireView().findViewById<View>(R.id.reset_button).performClick()
        // Reading mails[0] before this wait could meet an empty list, because the mail record
        // appears only once the reset request reaches the server.
        rule.waitUntil { store.list("mails").isNotEmpty() }

        val token = store.list("mails")[0].get("reset_token").asString
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/reset_password/$token"))
        val target = login.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(ResetPasswordActivity::class.java.name, target)
        val activity = Robolectric.buildActivity(ResetPasswordActivity::class.java, link).setup().get()
        activity.findViewById<EditText>(R.id.reset_password).setText("newsecret1")
        activity.findViewById<EditText>(R.id.reset_password_conf).setText("newsecret1")
        activity.findViewById<View>(R.id.reset_button).performClick()
        rule.waitUntil { store.logIn("ann@example.org", "newsecret1") != null }

        // Checking that the old password now fails shows the new one replaced it rather than being
        // added beside it.
        assertNull(store.logIn("ann@example.org", "secret12"))
        assertNotNull(store.logIn("ann@example.org", "newsecret1"))
    }
}
