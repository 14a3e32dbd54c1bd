/*
 * Builds EditProfileActivity after rule.signIn() and calls logout() on it, which must clear the
 * account, empty its token and start the home screen.
 */
package com.evdetor.mobile.activity

import app.api.ServerRule
import com.evdetor.mobile.lib.model.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J13: logging out drops the account and its token and goes home. */
@RunWith(RobolectricTestRunner::class)
class RWAppCompatActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun logoutClearsAccountAndGoesHome() {
        rule.signIn()
        // Asserting that the sign-in took effect first makes the later hasAccount false a real
        // change, not a state the rule never set.
        assertTrue(Account.get().hasAccount)
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()

        activity.logout()

        assertFalse(Account.get().hasAccount)
        assertEquals("", Account.get().authToken)
        assertEquals(BaseHomeActivity.getTargetClass().name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
