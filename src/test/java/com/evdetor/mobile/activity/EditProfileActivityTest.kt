package com.evdetor.mobile.activity

import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.views.FormFieldView
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

/** J12: an edited display name is saved to the server. */
@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun savesEditedName() {
        rule.signIn()
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()

        activity.findViewById<FormFieldView>(R.id.displayName).input.setText("Annie")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.save))
        rule.waitUntil { activity.isFinishing }

        Account.clearAuth()
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        assertEquals("Annie", Account.get().displayName)
    }
}
