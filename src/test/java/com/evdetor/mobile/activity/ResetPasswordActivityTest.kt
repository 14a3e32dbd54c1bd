package com.evdetor.mobile.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import app.api.ForgotPasswordRequest
import app.api.ServerRule
import nl.snp.mobile.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J11: the reset link's screen sets the new password on the server. */
@RunWith(RobolectricTestRunner::class)
class ResetPasswordActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun linkSetsNewPassword() {
        val store = rule.server.store()
        store.signUp("ann@example.org", "secret12", "Ann")
        ForgotPasswordRequest("ann@example.org").doWork()
        val token = store.list("mails")[0].get("reset_token").asString
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/reset_password/$token"))
        val activity = Robolectric.buildActivity(ResetPasswordActivity::class.java, link).setup().get()

        activity.findViewById<EditText>(R.id.reset_password).setText("newsecret1")
        activity.findViewById<EditText>(R.id.reset_password_conf).setText("newsecret1")
        activity.findViewById<View>(R.id.reset_button).performClick()
        rule.waitUntil { store.logIn("ann@example.org", "newsecret1") != null }

        assertNull(store.logIn("ann@example.org", "secret12"))
        assertNotNull(store.logIn("ann@example.org", "newsecret1"))
    }
}
